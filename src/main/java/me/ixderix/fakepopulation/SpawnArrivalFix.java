/*
 * After a bot joins or respawns, teleports it to the configured spawn point when that feature is
 * on, then re-checks at 1, 5 and 20 ticks in case something else moved it. Both entry points share
 * enforce; only a respawn first re-runs SpawnPointResolver.prepare so the record's location is
 * refreshed. The delayed checks stop if the feature was turned off, the bot is gone, dead or
 * offline, or its name now maps to a different handle.
 */
package me.ixderix.fakepopulation;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class SpawnArrivalFix {
    private SpawnArrivalFix() {}

    static void afterJoin(FakePopulationPlugin plugin, BotRecord record, NmsBotHandle handle) {
        enforce(plugin, record, handle, false);
    }

    static void afterRespawn(FakePopulationPlugin plugin, BotRecord record, NmsBotHandle handle) {
        enforce(plugin, record, handle, true);
    }

    private static void enforce(FakePopulationPlugin plugin, BotRecord record, NmsBotHandle handle,
            boolean afterRespawn) {
        try {
            if (!plugin.getConfig().getBoolean("population.spawn-point.enabled", false)) return;
            String configuredWorld = plugin.getConfig().getString("population.spawn-point.world", "");
            // A missing or unloaded world logs a warning and skips enforcement entirely.
            if (configuredWorld == null || Bukkit.getWorld(configuredWorld) == null) {
                plugin.getLogger().warning("Bot spawn world is not loaded: " + configuredWorld);
                return;
            }
            if (afterRespawn) SpawnPointResolver.prepare(plugin, record);
            Location target = record.location();
            // Enforcement only happens when the record's location lies in the configured world.
            if (target == null || target.getWorld() == null
                    || !configuredWorld.equals(target.getWorld().getName())) return;
            // A 0.01-block tolerance means almost any offset triggers the immediate teleport.
            correct(handle.bukkitPlayer, target, 0.01);
            for (long delay : new long[]{1L, 5L, 20L}) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    try {
                        if (!plugin.getConfig().getBoolean("population.spawn-point.enabled", false)) return;
                        LiveBot live = plugin.manager().get(record.name);
                        // The handle identity check keeps a delayed task from acting on a newer
                        // bot that reuses this name.
                        if (live == null || live.handle != handle) return;
                        Player player = live.handle.bukkitPlayer;
                        if (player == null || !player.isOnline() || player.isDead()) return;
                        // One block of slack at tick 1, four at ticks 5 and 20, so small later
                        // movement is left alone.
                        double tolerance = delay == 1L ? 1.0 : 4.0;
                        // After a teleport the stored location is updated and the bot's cached
                        // movement fields are reset so it continues from the spawn point.
                        if (correct(player, target, tolerance)) {
                            record.update(player.getLocation());
                            live.retargetTicks = 0;
                            live.cachedGroundY = null;
                            live.fallSpeed = 0;
                        }
                        // At the last check, a bot still more than 4 blocks away produces a
                        // warning.
                        if (delay == 20L && outside(player.getLocation(), target, tolerance)) {
                            plugin.getLogger().warning("Bot " + record.name + " could not reach its configured "
                                    + "spawn; check teleport restrictions or other spawn plugins.");
                        }
                    } catch (Throwable error) {
                        plugin.getLogger().log(Level.WARNING,
                                "Could not enforce bot spawn for " + record.name, error);
                    }
                }, delay);
            }
        } catch (Throwable error) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not apply bot spawn for " + record.name, error);
        }
    }

    /**
     * True only when the player was out of range and the teleport reported success; a player
     * already within range gives false.
     */
    private static boolean correct(Player player, Location target, double maxDistance) {
        return player != null && player.isOnline() && !player.isDead()
                && outside(player.getLocation(), target, maxDistance) && player.teleport(target);
    }

    /**
     * Compares squared distances; a missing or different world counts as outside. Example: an
     * offset of (0.6, 0, 0.8) gives 1.0, not above 1.0 squared, so it is inside at tolerance 1.0.
     */
    private static boolean outside(Location current, Location target, double maxDistance) {
        if (current == null || current.getWorld() == null || !current.getWorld().equals(target.getWorld()))
            return true;
        double dx = current.getX() - target.getX();
        double dy = current.getY() - target.getY();
        double dz = current.getZ() - target.getZ();
        return dx * dx + dy * dy + dz * dz > maxDistance * maxDistance;
    }
}
