/*
 * Base class for tests that boot a StandInServer in a per-test temporary folder. start takes
 * alternating config path/value pairs and writes them into config.yml before the server boots;
 * tests then send console commands through run and look for text in the returned lines with has.
 * The server field holds the running server: restart stops it and boots another in the same
 * folder, so saved files carry over, and stopServer shuts down whatever is left after each test.
 */
package me.ixderix.fakepopulation;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.host.StandInServer;

/**
 * Starts the stand-in server with the built plug-in (target/classes, loaded from its plugin.yml as
 * the server loads a jar) in a fresh folder. Fluctuations, the natural engine and skins are off
 * unless a test turns them on, so bot counts and movement are the test's own.
 */
abstract class StandInTest {
    @TempDir Path dir;
    StandInServer server;

    StandInServer start(Object... settings) throws Exception {
        return start(new StandInServer.Options(), settings);
    }

    StandInServer start(StandInServer.Options options, Object... settings) throws Exception {
        options.dir = dir;
        options.plugins.add(Path.of("target/classes"));
        options.echo = false;
        // The defaults are written before the test's settings, so a test can turn one of them back
        // on, and both happen before the server starts, so the plug-in reads them when it enables.
        configure("population.fluctuations.enabled", false, "natural.enabled", false, "skins.enabled", false);
        configure(settings);
        server = StandInServer.start(options);
        return server;
    }

    /** Sets these keys (path, value, ...) in plugins/FakePopulation/config.yml; a running plug-in sees them after a reload. */
    void configure(Object... settings) throws Exception {
        File file = dir.resolve("plugins/FakePopulation/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Settings must come in path/value pairs with String paths: an odd count runs past the
        // array and a non-String path fails the cast. A missing file loads as an empty
        // configuration, and save creates the missing folders, so this also works before the first
        // start.
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(file);
    }

    /** Stops the server and starts a new one on the same folder. */
    StandInServer restart(Object... settings) throws Exception {
        server.stop();
        // start writes the three defaults again, so a setting from an earlier restart survives
        // only if it is not one of them; for example, fluctuations turned on by one restart are
        // off again after the next.
        return start(settings);
    }

    @AfterEach
    void stopServer() {
        // server stays null when the test never started one.
        if (server != null) server.stop();
    }

    List<String> run(String line) {
        return server.console(line);
    }

    /**
     * Matches any line that contains the text anywhere, not only a whole line.
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
