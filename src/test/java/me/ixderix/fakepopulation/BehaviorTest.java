/*
 * Drives bot behaviour through the server's tick loop and checks position, yaw and the state shown
 * by fp list. The first test covers falling, roaming with sprint and sneak, walking to and hitting
 * a real player only while combat is on, and roaming with a small radius. The second boxes a
 * following bot in stone, expects it put beside the player, then checks turning toward nearby and
 * speaking players. The third checks landing on a pillar and staying there.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static me.ixderix.fakepopulation.BotControlTest.distance;

import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

class BehaviorTest extends StandInTest {
    @Test
    void botsFallRoamSprintSneakAndFightRealPlayersOnlyWithCombatOn() throws Exception {
        start("combat.attack-real-players", true, "combat.attack-cooldown-ms", 200,
                "behavior.random-sprint-chance", 1.0, "behavior.random-sneak-chance", 1.0);
        run("fp add Steve");
        HostPlayer steve = server.player("Steve");
        run("tp Steve 0.5 -50 0.5");
        // The floor is at y -60; the bot must fall there from y -50 within 60 ticks.
        assertTrue(server.tickUntil(() -> steve.getLocation().getY() == -60.0, 60), "falls to the floor");
        boolean sprinted = false, sneaked = false;
        double farthest = 0;
        for (int i = 0; i < 300; i++) {
            server.tick();
            sprinted |= steve.isSprinting();
            sneaked |= steve.isSneaking();
            farthest = Math.max(farthest, distance(steve, 0.5, 0.5));
        }
        assertTrue(sprinted && sneaked);
        // Over 2 blocks proves it left its spot; under 12.4 keeps it near its anchor at 0.5, 0.5.
        assertTrue(farthest > 2 && farthest < 12.4, "roams around its anchor, farthest " + farthest);

        run("fp remove Steve");
        run("fp add Bob");
        run("fp movement Bob off");
        // Movement is off, so any walking can only come from combat targeting Alex, six blocks
        // away.
        run("fp combat Bob on");
        HostPlayer alex = server.join("Alex", false);
        run("tp Alex 6.5 -60 0.5");
        assertTrue(server.tickUntil(() -> alex.getHealth() < 20, 100), "walks to Alex and hits him");
        assertTrue(distance(server.player("Bob"), 6.5, 0.5) <= 2.7);
        run("fp combat Bob off");
        alex.setHealth(20);
        // Waiting past the 200 ms attack cooldown shows it is the combat switch, not the cooldown,
        // that keeps Alex unhurt.
        Thread.sleep(250);
        server.tick(40);
        assertEquals(20.0, alex.getHealth());

        configure("behavior.roam-radius", 1.5);
        run("fp reload");
        run("fp movement Bob on");
        HostPlayer bob = server.player("Bob");
        double x = bob.getLocation().getX(), z = bob.getLocation().getZ();
        // A roam radius of 1.5 must still carry the bot more than half a block from where it
        // stood.
        assertTrue(server.tickUntil(() -> distance(bob, x, z) > 0.5, 200), "a roam radius under 2 still roams");
    }

    @Test
    void engineUnsticksABoxedFollowerTurnsToTheSpeakerAndShowsItsState() throws Exception {
        start("behavior.engine.teleport-if-hard-stuck", true);
        HostPlayer alex = server.join("Alex", true);
        run("fp add Steve");
        run("fp movement Steve off");
        HostPlayer steve = server.player("Steve");
        // Two-high stone on all four sides of the block at 0, 0, at y -60 and -59, boxes the bot
        // in.
        for (String wall : new String[]{"1 %d 0", "-1 %d 0", "0 %d 1", "0 %d -1"})
            for (int y = -60; y <= -59; y++) run("setblock " + String.format(wall, y) + " STONE");
        run("tp Alex 10.5 -60 0.5");
        run("fp follow Steve Alex");
        assertTrue(has(run("fp list"), "Steve [FOLLOW → Alex]"));
        // With teleport-if-hard-stuck on, the boxed bot must end up within three blocks of Alex.
        assertTrue(server.tickUntil(() -> distance(steve, 10.5, 0.5) < 3, 200), "boxed in, then put beside Alex");
        run("fp unfollow Steve");
        server.tick(2);
        assertTrue(has(run("fp list"), "Steve [IDLE]"));

        run("tp Steve 20.5 -60 0.5");
        run("tp Alex 20.5 -60 4.5");
        server.join("Carl", false);
        run("tp Carl 20.5 -60 -3.5");
        // Alex and Carl each stand four blocks from the bot along z, so it is equally near both.
        assertTrue(server.tickUntil(() -> has(run("fp list"), "Steve [SOCIAL]"), 60));
        // Yaw 0 faces +z, toward Alex.
        assertEquals(0f, steve.getLocation().getYaw(), 0.5f, "equally near: turns to the first player, Alex");
        run("say Carl hi");
        server.tick(42);
        // Carl stands toward -z, so after he speaks the yaw must be ±180.
        assertEquals(180f, Math.abs(steve.getLocation().getYaw()), 0.5f, "turns to Carl, who just spoke");
    }

    @Test
    void aFallingBotLandsOnTheLedgeBelowAndDoesNotWalkOffAHighOne() throws Exception {
        start();
        // Stone at 5, 5 from y -60 to -58 makes a pillar whose top surface is at y -57.
        for (int y = -60; y <= -58; y++) run("setblock 5 " + y + " 5 STONE");
        run("fp add Steve");
        HostPlayer steve = server.player("Steve");
        run("tp Steve 5.5 -45 5.5");
        assertTrue(server.tickUntil(() -> steve.getLocation().getY() == -57.0, 60), "lands on the pillar");
        server.tick(300);
        // 300 ticks with movement on must not take the bot off the pillar.
        assertEquals(-57.0, steve.getLocation().getY(), "a three-block drop is no step");
        assertEquals(5, steve.getLocation().getBlockX());
        assertEquals(5, steve.getLocation().getBlockZ());
        run("fp movement Steve off");
        // x 6.1 is just past the pillar's edge, in the next block column.
        run("tp Steve 6.1 -57 5.5");
        assertTrue(server.tickUntil(() -> steve.getLocation().getY() == -60.0, 60), "past the edge it falls to the floor");
    }
}
