/*
 * Holds one fake player's saved state. The name and UUID are fixed, while the world name,
 * coordinates, rotation and the movement and combat switches change in place. update copies a live
 * Location in. location rebuilds one only while the named world is loaded, so a record outlives
 * its world being absent.
 */
package me.ixderix.fakepopulation;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One saved fake player: name, UUID, last position and its movement and combat flags, as stored
 * in bots.db.
 */
final class BotRecord {
    final String name;
    final UUID uuid;
    String world;
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    /**
     * New bots move by default; combat starts off.
     */
    boolean movement = true;
    boolean combat;

    /**
     * A new record gets a random UUID. A null location leaves the world unset, so the bot spawns
     * at the population spawn.
     */
    BotRecord(String name, Location location) {
        this(name, UUID.randomUUID(), null, 0.0, 0.0, 0.0, 0f, 0f);
        if (location != null) update(location);
    }

    BotRecord(String name, UUID uuid, String world, double x, double y, double z, float yaw, float pitch) {
        this.name = name;
        this.uuid = uuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** A location without a world is ignored. */
    void update(Location location) {
        if (location == null || location.getWorld() == null) return;
        world = location.getWorld().getName();
        x = location.getX();
        y = location.getY();
        z = location.getZ();
        yaw = location.getYaw();
        pitch = location.getPitch();
    }

    /** Null while the record has no world or its world is not loaded. */
    Location location() {
        // Looked up by name on every call, so a world loaded later makes the record usable again.
        World loaded = world == null ? null : Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
