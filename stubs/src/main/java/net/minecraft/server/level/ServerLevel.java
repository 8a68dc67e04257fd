// Stand-in for the server's ServerLevel: a flat world (bedrock at -64, dirt, grass at -61, air
// above; blocks set by hand on top), its entities and its waypoints. Bukkit's World is a view of it.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.waypoints.ServerWaypointManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Material;
import org.bukkit.World;
import standin.host.HostWorld;

public final class ServerLevel {
    public static final int MIN_Y = -64, MAX_Y = 320, GROUND_Y = -61, LOADED_CHUNK_RADIUS = 64;

    public final MinecraftServer server;
    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final ServerWaypointManager waypointManager = new ServerWaypointManager();
    private final World world;

    public ServerLevel(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.world = new HostWorld(this);
    }

    public String name() { return name; }
    public World getWorld() { return world; }
    public ServerWaypointManager getWaypointManager() { return waypointManager; }
    /**
     * This stub always returns (0.5, -60, 0.5), whereas the server's level reads its spawn from
     * saved level data as a block position.
     */
    public Vec3 getSharedSpawnPos() { return new Vec3(0.5, GROUND_Y + 1, 0.5); }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y - MIN_Y) & 0xFFF; }

    public Material getBlock(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) return Material.AIR;
        Material set = blocks.get(key(x, y, z));
        if (set != null) return set;
        return y == MIN_Y ? Material.BEDROCK : y < GROUND_Y ? Material.DIRT : y == GROUND_Y ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setBlock(int x, int y, int z, Material type) {
        if (y >= MIN_Y && y < MAX_Y) blocks.put(key(x, y, z), type);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk within 64 of the origin on both axes counts as loaded here, whatever players
        // do, whereas the server loads and unloads chunks on demand.
        return Math.abs(chunkX) <= LOADED_CHUNK_RADIUS && Math.abs(chunkZ) <= LOADED_CHUNK_RADIUS;
    }

    public void addEntity(Entity entity) { entity.setLevel(this); entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Mobs and other non-player entities; players are listed by the player list. */
    public List<Entity> getEntities() { return entities; }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }
}
