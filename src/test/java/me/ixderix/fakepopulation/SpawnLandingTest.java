/*
 * Checks that a bot lands on the point saved with fp setspawn when it is added, reconnected or
 * respawned, and is teleported back when pushed off it soon after joining. The server is stepped
 * tick by tick, so the tick counts between teleports decide which of the plug-in's post-join
 * checks sees Steve away from the spawn. assertOnSpawn compares Steve's position with the saved
 * point after each stage.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class SpawnLandingTest extends StandInTest {
    @Test
    void newReconnectedAndRespawnedBotsLandOnTheSetSpawnAndArePutBack() throws Exception {
        // A radius of 0 lets assertOnSpawn demand the exact point within 0.01 blocks, and with
        // behaviour off only the test's teleports move Steve.
        start("population.spawn-radius", 0, "behavior.enabled", false);
        server.join("Alex", true);
        run("tp Alex 20.5 -60 -7.5");
        // Saves Alex's current spot (20.5, -60, -7.5), the point assertOnSpawn compares against.
        assertTrue(has(run("as Alex fp setspawn"), "Fake-player spawn point saved!"));
        // Alex leaves the spawn, so a bot placed at the caller's position would fail the check.
        run("tp Alex 0.5 -60 0.5");
        run("as Alex fp add Steve");
        assertOnSpawn("new bot");
        run("tp Steve 40 -60 40");
        server.tick(1);
        assertOnSpawn("pushed away right after joining");
        // With one tick already run, these 5 reach tick 6; the teleport and 14 more ticks reach
        // tick 20, where the later check has to put Steve back.
        server.tick(5);
        run("tp Steve 30 -60 30");
        server.tick(14);
        assertOnSpawn("pushed away after the 5-tick check, put back by the 20-tick one");
        run("fp disconnect Steve");
        run("fp connectall");
        assertOnSpawn("reconnect");
        // These 21 ticks let the reconnect's post-join checks finish, so the spawn position after
        // the kill can only come from the respawn.
        server.tick(21);
        run("tp Steve 5 -60 5");
        run("kill Steve");
        server.tick(2);
        assertTrue(!server.player("Steve").isDead());
        assertOnSpawn("respawn");
    }

    /**
     * Compares each axis with 20.5, -60 and -7.5 within 0.01 and names the stage and actual
     * location on failure.
     */
    private void assertOnSpawn(String when) {
        Location at = server.player("Steve").getLocation();
        assertTrue(Math.abs(at.getX() - 20.5) < 0.01 && Math.abs(at.getY() + 60) < 0.01 && Math.abs(at.getZ() + 7.5) < 0.01, when + ": " + at);
    }
}
