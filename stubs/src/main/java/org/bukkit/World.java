// Stand-in for Bukkit's World: a view of a server level (see net.minecraft.server.level.ServerLevel).
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Location getSpawnLocation();
    int getMinHeight();
    int getMaxHeight();
    boolean isChunkLoaded(int chunkX, int chunkZ);
    Collection<Entity> getNearbyEntities(Location center, double x, double y, double z);
    List<Player> getPlayers();
}
