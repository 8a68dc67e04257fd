/*
 * Intercepts the setspawn and clearspawn subcommands, which write the fake-player spawn point into
 * the plugin config, and hands every other invocation unchanged to a FakePopulationCommand it
 * builds itself. setspawn stores the player's world, coordinates and facing under
 * population.spawn-point and enables it, while clearspawn only turns the enabled flag off. Both
 * save the config straight away and require the same admin permission the delegate checks.
 */
package me.ixderix.fakepopulation;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Handles the spawn-point subcommands and passes every other command to FakePopulationCommand. */
final class FakePopulationCommandWrapper implements CommandExecutor {
    private final FakePopulationPlugin plugin;
    private final FakePopulationCommand delegate;

    FakePopulationCommandWrapper(FakePopulationPlugin plugin, FakeBotManager manager, AiChatManager ai) {
        this.plugin = plugin;
        // The delegate gets the same plugin, manager and AI manager, so both executors act on one
        // shared state.
        this.delegate = new FakePopulationCommand(plugin, manager, ai);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matched case-insensitively before delegation, so these names never reach the delegate's
        // switch, where they would only show help.
        if (args.length > 0 && args[0].equalsIgnoreCase("setspawn")) {
            if (!sender.hasPermission("fakepopulation.admin")) {
                sender.sendMessage("§cYou do not have permission to do that.");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cOnly a player can set the fake-player spawn point.");
                return true;
            }
            Location location = ((Player) sender).getLocation();
            // Guards against a location or world that cannot be read, since the world name is
            // needed for the config entry.
            if (location == null || location.getWorld() == null) {
                sender.sendMessage("§cCould not read your current location.");
                return true;
            }

            FileConfiguration config = plugin.getConfig();
            config.set("population.spawn-point.enabled", true);
            config.set("population.spawn-point.world", location.getWorld().getName());
            config.set("population.spawn-point.x", location.getX());
            config.set("population.spawn-point.y", location.getY());
            config.set("population.spawn-point.z", location.getZ());
            config.set("population.spawn-point.yaw", location.getYaw());
            config.set("population.spawn-point.pitch", location.getPitch());
            // Saving writes the new spawn point to the config file so it persists beyond the
            // in-memory config.
            plugin.saveConfig();

            // The radius is read only for the message: it defaults to 8 when unset and a negative
            // value is shown as 0.
            double radius = Math.max(0.0D, config.getDouble("population.spawn-radius", 8.0D));
            sender.sendMessage("§aFake-player spawn point saved!");
            sender.sendMessage("§7New fake players, reconnects and respawns will use this location.");
            sender.sendMessage("§7Spawn spread: §f" + radius
                    + " blocks §8(set population.spawn-radius to 0 for one exact spot).");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("clearspawn")) {
            if (!sender.hasPermission("fakepopulation.admin")) {
                sender.sendMessage("§cYou do not have permission to do that.");
                return true;
            }
            // Only the flag is cleared; the stored world and coordinates stay in the config until
            // the next setspawn overwrites them.
            plugin.getConfig().set("population.spawn-point.enabled", false);
            plugin.saveConfig();
            sender.sendMessage("§aCustom fake-player spawn point cleared.");
            sender.sendMessage("§7Fake players will use the configured population world spawn again.");
            return true;
        }
        return delegate.onCommand(sender, command, label, args);
    }
}
