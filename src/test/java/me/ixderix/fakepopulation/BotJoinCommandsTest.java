/*
 * Checks the bot join commands. /fp add places a bot at the sender's spot or the default spawn,
 * saves it, lists it and refuses bad names. Random adds are limited by names.yml, online players
 * and a cap. Bot chat without CMI uses chat.prefix and reaches only real players. A bot kicked
 * while dead fails its respawn, then disconnects and reconnects.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

/** Jobs 5, 6 and 11: /fp add, /fp random, /fp chat (plus tp, disconnect and connectall). */
class BotJoinCommandsTest extends StandInTest {
    @Test
    void addJoinsAtSenderSpotIsSavedListedAndRefusesBadNames() throws Exception {
        start();
        HostPlayer alex = server.join("Alex", true);
        run("tp Alex 7 -60 3");
        run("as Alex fp add Steve");
        run("fp add Bob");
        Location steve = server.player("Steve").getLocation(), bob = server.player("Bob").getLocation();
        // The console has no spot of its own, so Bob spawns at the default 0.5, 0.5.
        assertEquals(List.of(7.0, 3.0, 0.5, 0.5), List.of(steve.getX(), steve.getZ(), bob.getX(), bob.getZ()));
        String db = Files.readString(dir.resolve("plugins/FakePopulation/bots.db"));
        // Rows are tab-separated: name, UUID, world, then coordinates.
        assertTrue(db.contains("Steve\t") && db.contains("\tworld\t7.0\t-60.0\t3.0\t") && db.contains("Bob\t"), db);
        List<String> list = run("fp list");
        assertTrue(has(list, "Fake players (2):") && has(list, "- Steve [") && has(list, "- Bob ["), list.toString());
        // Two letters, Bot12, an existing bot and an online real player are all refused.
        for (String refused : List.of("ab", "Bot12", "Steve", "Alex"))
            assertTrue(has(run("fp add " + refused), "Could not add that fake player."), refused);
        assertTrue(has(run("fp debug"), "live=2 saved=2"));
        run("as Alex fp tp Bob");
        assertEquals(0.5, alex.getLocation().getX());
        assertTrue(alex.messages().contains("§aTeleported to §fBob§a."));
    }

    @Test
    void randomTakesNamesFromNamesYmlClampedToFiftyUntilNoneAreLeft() throws Exception {
        Path names = dir.resolve("plugins/FakePopulation/names.yml");
        Files.createDirectories(names.getParent());
        Files.writeString(names, "names:\n  - Anna\n  - Bert\n  - Carl\n  - Bot7\n  - Alex\n");
        start();
        server.join("Alex", false);
        // 200 is clamped to 50. Of the five names only Anna, Bert and Carl are used, since Bot7
        // and the online Alex are left out.
        assertTrue(has(run("fp addrandom 200"), "Added 3/50 fake players. Check available names"));
        Set<String> bots = server.getOnlinePlayers().stream().map(Player::getName).filter(n -> !n.equals("Alex")).collect(Collectors.toSet());
        assertEquals(Set.of("Anna", "Bert", "Carl"), bots);
        // A count of 0 is raised to 1, and with no names left none is added.
        assertTrue(has(run("fp random 0"), "Added 0/1 fake players. Check available names in names.yml, online players"));
    }

    @Test
    void chatWithoutCmiReachesRealPlayersOnlyWithChatPrefix() throws Exception {
        start("chat.prefix", "&7[%name%] ");
        HostPlayer alex = server.join("Alex", true), bea = server.join("Bea", false);
        run("fp add Steve");
        run("fp add Bob");
        // Runs of spaces collapse to one, as the lines checked below show.
        assertTrue(has(run("fp chat Steve hello   there"), "Message sent."));
        for (HostPlayer real : List.of(alex, bea)) assertTrue(real.messages().contains("§7[Steve] hello there"), real.messages().toString());
        for (String bot : List.of("Steve", "Bob")) assertFalse(has(server.player(bot).messages(), "hello"), bot);
    }

    /** Nms26Bridge error paths: a bot gone before its respawn, and a disconnect of a retired player. */
    @Test
    void botKickedWhileDeadFailsRespawnLoudlyThenDisconnectsQuietlyAndReconnects() throws Exception {
        start();
        run("fp add Steve");
        // Killed and then kicked, so the bot is gone before its respawn is due two ticks later.
        run("kill Steve");
        run("kick Steve Bye");
        assertNull(server.player("Steve"));
        server.tick(2);
        assertTrue(has(server.output(), "Could not silently respawn fake player Steve"));
        List<String> out = run("fp disconnect Steve");
        // Disconnecting a bot whose player has already left still succeeds and keeps it saved.
        assertTrue(has(out, "Disconnected Steve (still saved).") && !has(out, "removal failed"), out.toString());
        assertTrue(has(run("fp connectall"), "Connected 1 saved fake players."));
        run("kill Steve");
        server.tick(2);
        // After connectall, the bot respawns on death again.
        assertFalse(server.player("Steve").isDead());
    }
}
