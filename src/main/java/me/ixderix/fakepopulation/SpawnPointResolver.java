/*
 * Works out where fake players appear. A custom spawn point is used when it is enabled and its
 * world is loaded. Otherwise the configured spawn world's spawn is used, or failing that the spawn
 * of the first loaded world. prepare places a bot record at that point, scattered randomly within
 * a radius, but only when the custom spawn point is enabled.
 */
package me.ixderix.fakepopulation;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

final class SpawnPointResolver {
    private SpawnPointResolver() {
    }

    static Location populationSpawn(final FakePopulationPlugin plugin) {
        FileConfiguration configuration = plugin.getConfig();
        // Each coordinate and angle falls back to the world's own spawn value when its key is
        // absent, so only the world name has to be set.
        if (configuration.getBoolean("population.spawn-point.enabled", false)) {
            String configuredWorld = configuration.getString("population.spawn-point.world", "");
            World world = configuredWorld == null || configuredWorld.isBlank()
                    ? null
                    : Bukkit.getWorld(configuredWorld);
            if (world != null) {
                return new Location(world,
                        configuration.getDouble("population.spawn-point.x", world.getSpawnLocation().getX()),
                        configuration.getDouble("population.spawn-point.y", world.getSpawnLocation().getY()),
                        configuration.getDouble("population.spawn-point.z", world.getSpawnLocation().getZ()),
                        (float) configuration.getDouble("population.spawn-point.yaw", world.getSpawnLocation().getYaw()),
                        (float) configuration.getDouble("population.spawn-point.pitch", world.getSpawnLocation().getPitch()));
            }
            // Reached when the world name is blank or names a world that is not loaded; execution
            // then continues to the spawn-world lookup below.
            plugin.getLogger().warning("The configured fake-player spawn world '" + configuredWorld
                    + "' is not loaded. Falling back to population.spawn-world.");
        }

        World world = Bukkit.getWorld(configuration.getString("population.spawn-world", "world"));
        // An unknown spawn-world name falls back to the first world Bukkit lists; with no worlds
        // loaded the method returns null.
        if (world == null) {
            List<World> worlds = Bukkit.getWorlds();
            if (!worlds.isEmpty()) {
                world = worlds.get(0);
            }
        }
        return world == null ? null : world.getSpawnLocation();
    }

    static void prepare(final FakePopulationPlugin plugin, final BotRecord record) {
        FileConfiguration configuration = plugin.getConfig();
        // With the custom spawn point disabled the record keeps its position, even though
        // populationSpawn would still return a fallback location.
        if (!configuration.getBoolean("population.spawn-point.enabled", false)) {
            return;
        }
        Location spawn = populationSpawn(plugin);
        if (spawn == null || spawn.getWorld() == null) {
            return;
        }
        // A negative radius clamps to 0, which places the bot exactly on the spawn point.
        double radius = Math.max(0.0D, configuration.getDouble("population.spawn-radius", 8.0D));
        double x = spawn.getX();
        double z = spawn.getZ();
        if (radius > 0.0D) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Example: with radius 8, an angle of π/2 and a distance of 4 give an x offset of
            // about 0 and a z offset of +4.
            double angle = random.nextDouble(Math.PI * 2.0D);
            double distance = random.nextDouble(radius);
            x += Math.cos(angle) * distance;
            z += Math.sin(angle) * distance;
        }
        // Only x and z are offset; y, yaw and pitch are copied from the spawn point.
        record.update(new Location(spawn.getWorld(), x, spawn.getY(), z, spawn.getYaw(), spawn.getPitch()));
    }
}
