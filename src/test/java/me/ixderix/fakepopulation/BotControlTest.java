/*
 * Tests bot control commands. Follow and unfollow are checked for sprint distance, stopping
 * distance and facing. The movement and combat switches must be written to bots.db and still show
 * after a restart. distance is shared with BehaviorTest and measures horizontal distance only.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

class BotControlTest extends StandInTest {
    @Test
    void followWalksAfterThePlayerSprintingWhenFarAndStopsFacingHim() throws Exception {
        start();
        server.join("Alex", true);
        run("fp add Steve");
        run("fp movement Steve off");
        // Alex at 12.5, 12.5 is about 17 blocks from the bot's spawn at 0.5, 0.5, far enough that
        // it should sprint.
        run("tp Alex 12.5 -60 12.5");
        assertTrue(has(run("fp follow Steve Alex"), "Steve is now following Alex."));
        HostPlayer steve = server.player("Steve");
        server.tick(4);
        assertTrue(steve.isSprinting(), "17 blocks away: sprints");
        assertTrue(server.tickUntil(() -> !steve.isSprinting(), 200));
        assertTrue(distance(steve, 12.5, 12.5) < 7.0, "walks once within follow-sprint-distance");
        server.tick(100);
        double gap = distance(steve, 12.5, 12.5);
        // The bot must stop between 2.3 and 2.6 blocks from Alex.
        assertTrue(gap > 2.3 && gap <= 2.6, "stops at follow-distance, was " + gap);
        // Yaw -45 points between +x and +z, where Alex stands.
        assertEquals(-45f, steve.getLocation().getYaw(), 1f, "faces Alex");
        // Alex moves to 2 blocks toward -x of the bot, which is yaw 90; the bot must turn without
        // walking.
        run("tp Alex " + (steve.getLocation().getX() - 2) + " -60 " + steve.getLocation().getZ());
        server.tick(2);
        assertEquals(90f, steve.getLocation().getYaw(), 1f, "turns to Alex close by without walking");
        assertFalse(steve.isSprinting());
        assertTrue(has(run("fp list"), "Steve [FOLLOW → Alex]"));

        assertTrue(has(run("fp unfollow Steve"), "Stopped following."));
        double x = steve.getLocation().getX();
        run("tp Alex 0.5 -60 0.5");
        server.tick(40);
        // Exact equality: the bot may not take even a small step after unfollow.
        assertEquals(x, steve.getLocation().getX(), "no longer follows");
        assertTrue(has(run("fp unfollow Steve"), "That bot was not following anyone."));
    }

    @Test
    void movementAndCombatSwitchesAreSavedAndABadWordGivesUsage() throws Exception {
        start();
        run("fp add Steve");
        assertTrue(has(run("fp movement Steve off"), "Movement updated."));
        assertTrue(has(run("fp combat Steve on"), "Combat updated."));
        assertTrue(has(run("fp movement Steve maybe"), "Usage: /fp movement <bot> <on|off>"));
        assertTrue(has(run("fp combat Steve"), "Usage: /fp combat <bot> <on|off>"));
        assertTrue(has(run("fp combat Nobody off"), "Fake player not found."));
        // The switches are stored as tab-separated fields, movement then combat.
        assertTrue(Files.readString(dir.resolve("plugins/FakePopulation/bots.db")).contains("\tfalse\ttrue"));
        restart();
        server.tick(21);
        assertTrue(has(run("fp list"), "move=false combat=true"));
    }

    static double distance(HostPlayer p, double x, double z) {
        // Ignores y, so height differences do not count.
        return Math.hypot(p.getLocation().getX() - x, p.getLocation().getZ() - z);
    }
}
