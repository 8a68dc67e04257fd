/*
 * Checks how bots fit with PacketEvents. Each bot's connection uses FakeChannel and the
 * FakePacketListener26Runtime listener, the startup log reports both, and no fallback is
 * mentioned. Bots stay online for 700 ticks with no maintenance pass. A kick whose reason is
 * PacketEvents' injection failure does not remove a bot, and neither does a login refused with
 * that reason. A kick with any other reason still removes the bot.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;

/** Job 31: FakeChannel and listener shim; PacketEvents' injection-failure kick and login refusal. */
class PacketEventsCompatibilityTest extends StandInTest {
    /**
     * The exact reason text that bots are expected to ignore, both in kicks and in login refusals.
     */
    private static final String FAILURE = "PacketEvents failed to inject into a channel";

    @Test
    void botsUseFakeChannelAndShimAndSurviveInjectionFailures() throws Exception {
        // Maintenance (which also clears keep-alives) only every 1000 ticks, so the shim alone keeps bots online.
        start("connection.keepalive-maintenance-ticks", 1000);
        server.join("Alex", true);
        run("fp add Steve");
        ServerPlayer steve = server.player("Steve").getHandle();
        assertEquals("FakeChannel", steve.connection.connectionHandle().channel().getClass().getSimpleName());
        assertEquals("FakePacketListener26Runtime", steve.connection.getClass().getSimpleName());
        assertTrue(has(server.output(), "fake players use a marked FakeChannel") && has(server.output(), "Installed FakePopulation packet-listener shim"));
        assertFalse(has(server.output(), "fallback"));
        // 700 ticks is less than the 1000-tick maintenance interval, so only the shim can be
        // keeping Steve connected.
        server.tick(700);
        assertNotNull(server.player("Steve"));

        run("kick Steve " + FAILURE);
        assertNotNull(server.player("Steve"));
        // A low-priority listener refuses every login with the failure reason, and it is
        // registered under FakePopulation.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void refuse(PlayerLoginEvent event) { event.disallow(PlayerLoginEvent.Result.KICK_OTHER, FAILURE); }
        }, server.getPluginManager().getPlugin("FakePopulation"));
        run("fp add Bob");
        // Bob still joins despite the refusal, while the real client Bea is refused.
        assertNotNull(server.player("Bob"));
        assertTrue(has(run("join Bea"), "Login refused (KICK_OTHER)"));
        run("kick Steve Go away");
        // Any other kick reason still takes the bot offline.
        assertNull(server.player("Steve"));
    }
}
