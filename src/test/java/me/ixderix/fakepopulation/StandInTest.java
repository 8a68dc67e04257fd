package me.ixderix.fakepopulation;

import java.nio.file.Files;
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
        Path configFile = dir.resolve("plugins/FakePopulation/config.yml");
        YamlConfiguration config = Files.exists(configFile) ? YamlConfiguration.loadConfiguration(configFile.toFile()) : new YamlConfiguration();
        config.set("population.fluctuations.enabled", false);
        config.set("natural.enabled", false);
        config.set("skins.enabled", false);
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(configFile.toFile());
        server = StandInServer.start(options);
        return server;
    }

    /** Stops the server and starts a new one on the same folder. */
    StandInServer restart(Object... settings) throws Exception {
        server.stop();
        return start(settings);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    List<String> run(String line) {
        return server.console(line);
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
