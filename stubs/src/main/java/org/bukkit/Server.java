// Stand-in for the Bukkit Server interface: the members the plug-in and the stand-in plug-ins call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    World getWorld(String name);
    List<World> getWorlds();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    int broadcastMessage(String message);
    boolean isPrimaryThread();
    int getMaxPlayers();
    Logger getLogger();
}
