// Stand-in host: Bukkit's Block, one cell of a HostWorld.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class HostBlock implements Block {
    private final HostWorld world;
    private final int x, y, z;

    HostBlock(HostWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Material getType() { return world.level().getBlock(x, y, z); }
    @Override public void setType(Material type) { world.level().setBlock(x, y, z, type); }
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isLiquid() { Material type = getType(); return type == Material.WATER || type == Material.LAVA; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public String toString() { return getType() + "@" + x + "," + y + "," + z; }
}
