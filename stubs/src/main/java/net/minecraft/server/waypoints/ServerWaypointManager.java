// Stand-in for the server's waypoint manager: the transmitters tracked on the locator bar.
package net.minecraft.server.waypoints;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.waypoints.WaypointTransmitter;

public final class ServerWaypointManager {
    /**
     * Only counts updates per waypoint; unlike the server's manager, it sends players nothing.
     */
    private final Map<WaypointTransmitter, Integer> tracked = new ConcurrentHashMap<>();

    public void trackWaypoint(WaypointTransmitter waypoint) { tracked.put(waypoint, 0); }
    public void untrackWaypoint(WaypointTransmitter waypoint) { tracked.remove(waypoint); }

    /** Counts updates of a tracked waypoint; an untracked one is ignored. */
    public void updateWaypoint(WaypointTransmitter waypoint) { tracked.computeIfPresent(waypoint, (w, n) -> n + 1); }

    public Set<WaypointTransmitter> transmitters() { return tracked.keySet(); }
}
