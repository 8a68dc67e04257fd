/*
 * Runs the plug-in through enable, stop and restart, checking its startup messages, the config
 * upgrade and the default names file. One test checks each warning the AI chat check prints for a
 * mis-set provider and that an Ollama provider alone silences them. Others check that bots saved
 * to bots.db on stop return 20 ticks after the next start, unless fluctuations are on or
 * restore-on-startup is off. The remaining tests check how bots.db lines are parsed and rejected,
 * and how random names are read from names.yml keys or migrated from names.txt.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartStopTest extends StandInTest {
    @Test
    void enableWritesConfigAndNamesAndStarts() throws Exception {
        // Starting from an old config-version 3, enable must raise it to 7 and fill in missing
        // keys such as behavior.tick-rate.
        start("config-version", 3);
        assertTrue(has(server.output(), "FakePopulation v2.1.2 (random name pool fix) starting."));
        assertTrue(has(server.output(), "AI chat is disabled"));
        assertTrue(Files.exists(dir.resolve("plugins/FakePopulation/names.yml")));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dir.resolve("plugins/FakePopulation/config.yml").toFile());
        assertEquals(7, config.getInt("config-version"));
        assertEquals(2, config.getInt("behavior.tick-rate"));
        assertTrue(has(run("fp debug"), "live=0 saved=0 target=0 paused=false"));
        // The death listener is registered and its respawn task runs.
        run("fp add Steve");
        run("kill Steve");
        assertTrue(server.player("Steve").isDead());
        // Steve has to be alive again within 5 ticks, which shows the respawn task was scheduled.
        assertTrue(server.tickUntil(() -> !server.player("Steve").isDead(), 5));
    }

    @Test
    void aiChatCheckReportsEachProblem() throws Exception {
        String ai = "chat.sub_modules.ai_messages.";
        // Gemini is enabled with no key at all and OpenAI with an empty one; both must be
        // reported, together with the warning that no provider is usable.
        start(ai + "enabled", true, ai + "providers.gemini.enabled", true, ai + "providers.openai.enabled", true,
                ai + "providers.openai.secret_key", "");
        List<String> out = server.output();
        assertTrue(has(out, "AI chat replies to public messages are disabled"));
        assertTrue(has(out, "Basic conversation takes priority over AI"));
        assertTrue(has(out, "AI provider 'gemini' is enabled but has no usable secret_key"));
        assertTrue(has(out, "AI provider 'openai' is enabled but has no usable secret_key"));
        assertTrue(has(out, "No AI provider is both enabled and configured with a key"));
        // ollama needs no key, so it alone makes AI chat usable.
        restart(ai + "providers.ollama.enabled", true, ai + "interactions.enabled", true);
        assertFalse(has(server.output(), "No AI provider is both enabled"));
        assertFalse(has(server.output(), "AI chat replies to public messages are disabled"));
    }

    @Test
    void savedBotsComeBackAndStopSavesThem() throws Exception {
        start();
        run("fp add Steve");
        server.tick(10);
        Location at = server.player("Steve").getLocation();
        server.stop();
        assertTrue(has(server.output(), "Disabling FakePopulation"));
        assertTrue(server.getOnlinePlayers().isEmpty());
        String db = Files.readString(dir.resolve("plugins/FakePopulation/bots.db"));
        // Each bots.db line is tab-separated, with the name first and the coordinates as
        // Double.toString values, so an exact string match of x, y and z proves the position was
        // saved unrounded.
        assertTrue(db.contains("Steve\t") && db.contains("\t" + at.getX() + "\t" + at.getY() + "\t" + at.getZ() + "\t"), db);
        start();
        // Steve is still absent after 19 ticks and present after the 20th, which pins the restore
        // to tick 20.
        server.tick(19);
        assertNull(server.player("Steve"));
        server.tick(1);
        Location back = server.player("Steve").getLocation();
        assertEquals(at.getX(), back.getX(), 1e-9);
        assertEquals(at.getZ(), back.getZ(), 1e-9);
    }

    @Test
    void restoreAtStartSkippedWithFluctuationsOnOrRestoreOff() throws Exception {
        start();
        run("fp add Steve");
        // With fluctuations on, the saved bot is not restored; the next restart turns fluctuations
        // off again through the start defaults, but restore-on-startup off still keeps Steve away
        // while his saved entry remains (saved=1).
        restart("population.fluctuations.enabled", true);
        server.tick(25);
        assertNull(server.player("Steve"));
        restart("restore-on-startup", false);
        server.tick(25);
        assertNull(server.player("Steve"));
        assertTrue(has(run("fp debug"), "live=0 saved=1"));
    }

    @Test
    void botsDbSkipsBadLinesAndReadsOptionalFlags() throws Exception {
        UUID good = UUID.randomUUID(), u = UUID.randomUUID();
        Path db = dir.resolve("plugins/FakePopulation/bots.db");
        Files.createDirectories(db.getParent());
        // The fields are name, UUID, world, x, y, z, yaw, pitch and two optional flags. Only the
        // second Good_One line and Eight_Field count (saved=2): the later Good_One replaces the
        // earlier one, and the short line, bad UUID, bad number, ab and Bot12 are all rejected.
        Files.write(db, List.of("# header", "",
                "Good_One\t" + u + "\tworld\t9\t-60\t9\t0\t0\ttrue\tfalse",
                "Good_One\t" + good + "\tworld\t3.5\t-60.0\t4.5\t90.0\t0.0\tfalse\ttrue",
                "Eight_Field\t" + u + "\tworld\t-2.5\t-60.0\t1.5\t0.0\t0.0",
                "Short_Line\t" + u + "\tworld\t1\t-60\t1\t0",
                "Bad_Uuid\tnot-a-uuid\tworld\t1\t-60\t1\t0\t0",
                "Bad_Number\t" + u + "\tworld\tabc\t-60\t1\t0\t0",
                "ab\t" + u + "\tworld\t1\t-60\t1\t0\t0",
                "Bot12\t" + u + "\tworld\t1\t-60\t1\t0\t0"));
        start();
        assertTrue(has(run("fp debug"), "saved=2"));
        server.tick(20);
        List<String> list = run("fp list");
        // The later Good_One line's flags false/true give move=false combat=true and the IDLE
        // state, while Eight_Field, which has no flags, gets move=true combat=false and WANDER.
        assertTrue(has(list, "- Good_One [IDLE] move=false combat=true"), list.toString());
        assertTrue(has(list, "- Eight_Field [WANDER] move=true combat=false"), list.toString());
        assertEquals(good, server.player("Good_One").getUniqueId());
        assertEquals(3.5, server.player("Good_One").getLocation().getX(), 1e-9);
        // bot7 is rejected and Bot12x passes; the 17-character name is rejected as well.
        assertFalse(Compatibility21.validName("bot7"));
        assertFalse(Compatibility21.validName("Seventeen_Chars_X"));
        assertTrue(Compatibility21.validName("Bot12x"));
    }

    @Test
    void namesReadFromEachKeyAndMigratedFromNamesTxt() throws Exception {
        start();
        // names wins over npc-names, and npc-names wins over players. In the players list, ab and
        // the second spelling of Player_P are dropped. A bare top-level list also works, with
        // quotes and # comments stripped.
        assertEquals(List.of("Name_N"), randomNames("names: [Name_N]\nnpc-names: [Npc_N]\n"));
        assertEquals(List.of("Npc_N"), randomNames("npc-names: [Npc_N]\nplayers: [Player_P]\n"));
        assertEquals(List.of("Player_P"), randomNames("players: [Player_P, ab, player_p]\n"));
        assertEquals(List.of("Plain_P", "Quoted_Q"), randomNames("- Plain_P\n- 'Quoted_Q' # note\n"));
        Path yml = dir.resolve("plugins/FakePopulation/names.yml");
        Files.delete(yml);
        // With names.yml gone, reload reads names.txt, strips indentation, quotes and comments,
        // drops ab, and writes the rest to names.yml under names.
        Files.writeString(dir.resolve("plugins/FakePopulation/names.txt"), "Old_One\n  \"Old_Two\" # note\nab\n");
        run("fp reload");
        assertEquals(List.of("Old_One", "Old_Two"), YamlConfiguration.loadConfiguration(yml.toFile()).getStringList("names"));
        assertEquals(List.of("Old_One", "Old_Two"), randomNames(null));
    }

    /** Writes names.yml (unless null), reloads, adds random bots and returns their names, sorted. */
    private List<String> randomNames(String yaml) throws Exception {
        if (yaml != null) Files.writeString(dir.resolve("plugins/FakePopulation/names.yml"), yaml);
        run("fp reload");
        run("fp random 5");
        // Each bot line reads "- Name [STATE] ...", and the name runs from index 2 up to the next
        // space.
        List<String> names = run("fp list").stream().filter(l -> l.startsWith("- ")).map(l -> l.substring(2, l.indexOf(' ', 2))).sorted().toList();
        run("fp removeall");
        return names;
    }
}
