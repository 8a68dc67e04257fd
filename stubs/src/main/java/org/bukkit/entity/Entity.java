// Stand-in for Bukkit's Entity: a view of a server-side entity.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    EntityType getType();
    boolean isDead();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isOnGround();
    void setVelocity(org.bukkit.util.Vector velocity);
}
