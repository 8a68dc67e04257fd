// Stand-in host: Bukkit's World, a view of a ServerLevel.
package standin.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class HostWorld implements World {
    private final ServerLevel level;

    public HostWorld(ServerLevel level) { this.level = level; }

    public ServerLevel level() { return level; }
    public ServerLevel getHandle() { return level; }

    @Override public String getName() { return level.name(); }
    @Override public Block getBlockAt(int x, int y, int z) { return new HostBlock(this, x, y, z); }
    @Override public int getMinHeight() { return ServerLevel.MIN_Y; }
    @Override public int getMaxHeight() { return ServerLevel.MAX_Y; }
    @Override public boolean isChunkLoaded(int chunkX, int chunkZ) { return level.isChunkLoaded(chunkX, chunkZ); }

    @Override public Location getSpawnLocation() {
        Vec3 spawn = level.getSharedSpawnPos();
        return new Location(this, spawn.x(), spawn.y(), spawn.z());
    }

    @Override public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) players.add((Player) p.getBukkitEntity());
        return players;
    }

    /** Living players and entities whose position lies in the box around center. */
    @Override public Collection<org.bukkit.entity.Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<org.bukkit.entity.Entity> near = new ArrayList<>();
        List<Entity> all = new ArrayList<>(level.getEntities());
        all.addAll(level.players());
        for (Entity e : all) {
            if (Math.abs(e.getX() - center.getX()) <= x && Math.abs(e.getY() - center.getY()) <= y && Math.abs(e.getZ() - center.getZ()) <= z) {
                near.add(e.getBukkitEntity());
            }
        }
        return near;
    }

    public void setBlock(int x, int y, int z, Material type) { level.setBlock(x, y, z, type); }
    @Override public String toString() { return "World(" + getName() + ")"; }
}
