package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartStopTest extends StandInTest {
    @Test
    void enableWritesConfigAndNamesAndStarts() throws Exception {
        start("config-version", 3);
        assertTrue(has(server.output(), "FakePopulation v2.1.2 (random name pool fix) starting."));
        assertTrue(has(server.output(), "AI chat is disabled"));
        assertTrue(Files.exists(dir.resolve("plugins/FakePopulation/names.yml")));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dir.resolve("plugins/FakePopulation/config.yml").toFile());
        assertEquals(7, config.getInt("config-version"));
        assertEquals(2, config.getInt("behavior.tick-rate"));
        assertTrue(has(run("fp debug"), "live=0 saved=0 target=0 paused=false"));
    }
}
