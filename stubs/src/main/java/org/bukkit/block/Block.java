// Stand-in for Bukkit's Block: one cell of a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    boolean isPassable();
    boolean isLiquid();
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
}
