/*
 * Turns on skin downloads with the server's Mojang option and four configured accounts, one of
 * which cannot be found. The test checks that the failure is logged once, and that the cache file
 * holds a value and a signature for each of the other three. Each bot must get a different
 * account, and its profile's textures must match that account's cached pair. A restart must leave
 * the skins and the assignments file unchanged.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.Reader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.host.StandInServer;

class SkinTest extends StandInTest {
    static final List<String> BOTS = List.of("Steve", "Sam", "Tom");

    /**
     * Both runs use this so the restart sees exactly the same options and settings.
     */
    StandInServer startWithMojang() throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        options.mojang = true;
        // Ghost_X is unknown to the Mojang stand-in; the other three download 3 s apart from 3 s on.
        return start(options, "skins.enabled", true, "skins.accounts", List.of("Ghost_X", "Notch", "jeb_", "Dinnerbone"));
    }

    /** A properties file of the plug-in's folder, empty while missing. */
    Properties file(String name) throws Exception {
        Properties properties = new Properties();
        if (Files.exists(dir.resolve("plugins/FakePopulation/" + name)))
            try (Reader in = Files.newBufferedReader(dir.resolve("plugins/FakePopulation/" + name))) { properties.load(in); }
        // A missing file gives an empty Properties, so size() can be polled before the file
        // exists.
        return properties;
    }

    /** The signed textures property of a player's game profile, as "value signature". */
    String skin(String player) {
        // Only the first textures property is used; null means the profile has none yet.
        return server.player(player).getHandle().getGameProfile().properties().get("textures").stream()
                .map(p -> p.value() + " " + p.signature()).findFirst().orElse(null);
    }

    @Test
    void botsWearDistinctDownloadedSkinsKeptAcrossRestart() throws Exception {
        startWithMojang();
        run("fp add Steve");
        // Steve joins before any download finishes, so at first his profile has no skin.
        assertNull(skin("Steve"));
        // Polls up to 30 × 500 ms = 15 s for 6 keys, a value and a signature for each of the three
        // accounts that exist.
        for (int i = 0; i < 30 && file("skin-cache.properties").size() < 6; i++) server.runFor(500);
        run("fp add Sam");
        run("fp add Tom");

        Properties cache = file("skin-cache.properties"), assigned = file("skin-assignments.properties");
        assertEquals(Set.of("Notch.value", "Notch.signature", "jeb_.value", "jeb_.signature", "Dinnerbone.value", "Dinnerbone.signature"),
                cache.stringPropertyNames());
        // The unknown account is reported once, with no repeated failure lines.
        assertEquals(1, server.output().stream().filter(l -> l.contains("Skin download failed for 'Ghost_X'")).count());
        // Three different accounts among the three assignments means no two bots share a skin.
        assertEquals(3, new HashSet<>(assigned.values()).size());
        for (String bot : BOTS) {
            // Assignments are keyed by the bot's UUID, and the value is the account name used to
            // look up the cache.
            String account = assigned.getProperty(server.player(bot).getUniqueId().toString());
            assertEquals(cache.getProperty(account + ".value") + " " + cache.getProperty(account + ".signature"), skin(bot));
        }
        List<String> before = BOTS.stream().map(this::skin).toList();

        server.stop();
        startWithMojang();
        server.tick(21);
        // Within 21 ticks of the restart, each bot wears the same signed skin it had before.
        assertEquals(before, BOTS.stream().map(this::skin).toList());
        assertEquals(assigned, file("skin-assignments.properties"));
    }
}
