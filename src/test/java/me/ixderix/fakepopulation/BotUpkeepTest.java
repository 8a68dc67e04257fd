/*
 * Checks upkeep of bots. A pending keep-alive flag must be cleared, queued packets drained from
 * the bot's channel and its position saved. A dead bot must respawn in survival with full health
 * and no second join message. Ping must drift within bounds, tab-list ADD_PLAYER packets and
 * locator-bar tracking are checked, and so are PopulationFeatures' pure rules. packets scans what
 * a real player was sent and keeps the entries for one bot and action.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

/** Jobs 24, 26 and 27: maintenance and respawn, dynamic ping, tab list and locator bar. */
class BotUpkeepTest extends StandInTest {
    @Test
    void maintenanceClearsKeepAliveDrainsPacketsSavesAndRespawnsADeadBotSilently() throws Exception {
        // Behaviour is off, so only the teleport changes the bot's position.
        start("behavior.enabled", false);
        HostPlayer alex = server.join("Alex", true);
        run("fp add Steve");
        ServerPlayer steve = server.player("Steve").getHandle();
        // The keepAlivePending flag is set through reflection, as if a keep-alive were awaiting an
        // answer; maintenance must clear it.
        Field pending = ServerGamePacketListenerImpl.class.getDeclaredField("keepAlivePending");
        pending.setAccessible(true);
        pending.setBoolean(steve.connection, true);
        // The join's tab-list packets wait in the bot's in-memory channel until maintenance drains them.
        EmbeddedChannel channel = (EmbeddedChannel) steve.connection.connectionHandle().channel();
        assertFalse(channel.outboundMessages().isEmpty());
        run("tp Steve 5 -60 5");
        // Within 100 ticks the flag must be cleared, the channel emptied and the new position
        // saved.
        server.tick(100);
        assertFalse(pending.getBoolean(steve.connection));
        assertTrue(channel.outboundMessages().isEmpty());
        assertTrue(Files.readString(dir.resolve("plugins/FakePopulation/bots.db")).contains("Steve\t" + steve.getUUID() + "\tworld\t5.0\t-60.0\t5.0\t"));

        run("kill Steve");
        // Adventure mode set on the dead player must be put back to survival by the respawn.
        server.player("Steve").setGameMode(GameMode.ADVENTURE);
        server.tick(2);
        HostPlayer respawned = server.player("Steve");
        assertTrue(!respawned.isDead() && respawned.getHealth() == 20.0 && respawned.getGameMode() == GameMode.SURVIVAL);
        // Exactly one join message: the respawn is not announced again.
        assertEquals(1, alex.messages().stream().filter(m -> m.contains("Steve joined the game")).count());
    }

    @Test
    void pingDriftsWithinTheRangeAndReachesEveryOnlinePlayer() throws Exception {
        // Pings must stay between 40 and 60 ms and change by at most 5 ms per update.
        start("ping.minimum-ms", 40, "ping.maximum-ms", 60, "ping.maximum-change-ms", 5, "ping.update-seconds", 0);
        HostPlayer alex = server.join("Alex", true), bea = server.join("Bea", false);
        run("fp add Steve");
        server.runFor(3200);
        List<Integer> pings = latencies(alex, "Steve");
        assertTrue(pings.size() >= 3, pings.toString());
        // Every real player must see the same sequence of pings.
        assertEquals(pings, latencies(bea, "Steve"));
        for (int i = 0; i < pings.size(); i++) {
            assertTrue(pings.get(i) >= 40 && pings.get(i) <= 60, pings.toString());
            if (i > 0) assertTrue(Math.abs(pings.get(i) - pings.get(i - 1)) <= 5, pings.toString());
        }
    }

    @Test
    void newBotIsAnnouncedToEveryPlayerAndTrackedOnTheLocatorBar() throws Exception {
        start();
        HostPlayer alex = server.join("Alex", true), bea = server.join("Bea", false);
        run("fp add Steve");
        server.tick(10);
        // One ADD_PLAYER from the server's join, one from the plug-in's tab-list refresh.
        for (HostPlayer real : List.of(alex, bea)) assertEquals(2, packets(real, "Steve", Action.ADD_PLAYER).size());
        // The bot's server player must be among the overworld's waypoint transmitters.
        assertTrue(server.getServer().overworld().getWaypointManager().transmitters().contains(server.player("Steve").getHandle()));
    }

    @Test
    void populationRulesMoveTowardTheRangeAndClampPings() {
        // At or below the minimum the result is 1, and at or above the maximum -1, whatever the
        // flag. Inside the range the flag picks 1 for true and -1 for false, and a one-value range
        // gives 0.
        assertEquals(List.of(1, -1, 0, 1, -1, 1, -1), List.of(PopulationFeatures.direction(1, 2, 8, false),
                PopulationFeatures.direction(9, 2, 8, true), PopulationFeatures.direction(3, 3, 3, true),
                PopulationFeatures.direction(2, 2, 8, false), PopulationFeatures.direction(8, 2, 8, true),
                PopulationFeatures.direction(5, 2, 8, true), PopulationFeatures.direction(5, 2, 8, false)));
        // The step is added and clamped: 58+5=63 becomes 60, 42-5=37 becomes 40, and 48+2 stays
        // 50.
        assertEquals(List.of(60, 40, 50), List.of(PopulationFeatures.nextPing(58, 40, 60, 5),
                PopulationFeatures.nextPing(42, 40, 60, -5), PopulationFeatures.nextPing(48, 40, 60, 2)));
    }

    private static List<ClientboundPlayerInfoUpdatePacket.Entry> packets(HostPlayer to, String bot, Action action) {
        List<ClientboundPlayerInfoUpdatePacket.Entry> out = new ArrayList<>();
        // Goes through every packet recorded in the real player's sent list.
        for (Packet<?> packet : to.getHandle().connection.sent)
            if (packet instanceof ClientboundPlayerInfoUpdatePacket info && info.actions().contains(action))
                for (var entry : info.entries()) if (entry.profile().name().equals(bot) && (action != Action.UPDATE_LATENCY || info.actions().equals(EnumSet.of(action)))) out.add(entry);
        return out;
    }

    private static List<Integer> latencies(HostPlayer to, String bot) {
        return packets(to, bot, Action.UPDATE_LATENCY).stream().map(ClientboundPlayerInfoUpdatePacket.Entry::latency).toList();
    }
}
