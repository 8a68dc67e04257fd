// Stand-in for the server's WaypointTransmitter: an entity shown on the locator bar.
package net.minecraft.world.waypoints;

public interface WaypointTransmitter {
}
