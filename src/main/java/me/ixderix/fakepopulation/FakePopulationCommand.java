/*
 * Handles the admin /fp command: after a permission check it lowercases the first argument, maps a
 * few aliases onto one name per action, and routes each subcommand to the bot manager, the
 * behavior engine or the AI chat manager, then reports the outcome to the sender. With no
 * arguments a player gets the control GUI and the console gets the help text. Small static helpers
 * parse integers with a fallback, clamp counts, read on/off words as a nullable Boolean and rejoin
 * trailing arguments into one message. Every path returns true, so Bukkit never prints its own
 * usage line for this command.
 */
package me.ixderix.fakepopulation;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class FakePopulationCommand implements CommandExecutor {
    private final FakePopulationPlugin plugin;
    private final FakeBotManager manager;
    private final AiChatManager ai;

    FakePopulationCommand(FakePopulationPlugin plugin, FakeBotManager manager, AiChatManager ai) {
        this.plugin = plugin;
        this.manager = manager;
        this.ai = ai;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so even help and the GUI need the admin node.
        if (!sender.hasPermission("fakepopulation.admin")) {
            sender.sendMessage("§cYou do not have permission.");
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player) new FakePopulationGui(plugin, manager, ai).openMain((Player) sender);
            else sendHelp(sender);
            return true;
        }

        // The root locale keeps matching independent of the server's default locale. The alias
        // lines below then rewrite alternative names so each action has a single case; for example
        // "DELETE" becomes "delete" and then "remove".
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("gui") || sub.equals("menu")) sub = "open";
        if (sub.equals("addrandom")) sub = "random";
        if (sub.equals("delete")) sub = "remove";
        if (sub.equals("command")) sub = "botcmd";
        if (sub.equals("restore")) sub = "connectall";

        switch (sub) {
            case "open":
                if (sender instanceof Player) new FakePopulationGui(plugin, manager, ai).openMain((Player) sender);
                else sender.sendMessage("§cPlayers only.");
                break;
            case "help":
                sendHelp(sender);
                break;
            case "add": {
                if (args.length < 2) return usage(sender, "/fp add <name>");
                // A player spawns the bot where they stand; the console has no location of its
                // own, so the manager's population spawn is used instead.
                Location location = sender instanceof Player ? ((Player) sender).getLocation() : manager.populationSpawn();
                SpawnMessageBridge.sendAddResult(sender,
                        manager.add(args[1], location) ? "§aAdded §f" + args[1] + "§a." : "§cCould not add that fake player.");
                break;
            }
            case "random": {
                // A missing count means one bot, a non-number also falls back to 1, and any value
                // is clamped to 1..50, so "200" asks for 50 and "-3" for 1.
                int count = args.length >= 2 ? clamp(parseInt(args[1], 1), 1, 50) : 1;
                Location location = sender instanceof Player ? ((Player) sender).getLocation() : manager.populationSpawn();
                // The number actually added and the number requested are both passed on, so the
                // message can reflect a partial result.
                int added = manager.addRandom(count, location);
                SpawnMessageBridge.sendAddResult(sender,
                        Compatibility21.randomAddResult(added, count));
                break;
            }
            case "remove":
                if (args.length < 2) return usage(sender, "/fp remove <name>");
                // The remove path clears the behavior engine's record and passes true to the
                // manager, the same flag removeall uses; disconnect only unfollows and passes
                // false, and its message says the bot stays saved.
                BehaviorEngine.forget(args[1]);
                sender.sendMessage(manager.remove(args[1], true) ? "§cRemoved §f" + args[1] + "§c." : "§cFake player not found.");
                break;
            case "disconnect":
                if (args.length < 2) return usage(sender, "/fp disconnect <name>");
                BehaviorEngine.unfollow(manager, args[1]);
                sender.sendMessage(manager.remove(args[1], false) ? "§eDisconnected §f" + args[1] + "§e (still saved)." : "§cFake player not found.");
                break;
            case "removeall":
                sender.sendMessage("§cRemoved §f" + manager.removeAll(true) + "§c fake players.");
                break;
            case "disconnectall":
                sender.sendMessage("§eDisconnected §f" + manager.removeAll(false) + "§e fake players.");
                break;
            case "connectall":
                sender.sendMessage("§aConnected §f" + manager.connectAllSaved() + "§a saved fake players.");
                break;
            case "list":
                list(sender);
                break;
            case "tp":
                // The player check comes before the argument check, so the console gets "Players
                // only" even when it gave no name.
                if (!(sender instanceof Player)) { sender.sendMessage("§cPlayers only."); break; }
                if (args.length < 2) return usage(sender, "/fp tp <name>");
                LiveBot bot = manager.get(args[1]);
                if (bot == null) { sender.sendMessage("§cFake player not found."); break; }
                ((Player) sender).teleport(bot.handle.bukkitPlayer.getLocation());
                sender.sendMessage("§aTeleported to §f" + bot.record.name + "§a.");
                break;
            case "follow":
                if (args.length < 3) return usage(sender, "/fp follow <bot> <player>");
                // getPlayerExact only matches the full name of an online player, so a partial name
                // reports that the target is not online.
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) { sender.sendMessage("§cTarget player is not online."); break; }
                sender.sendMessage(BehaviorEngine.follow(manager, args[1], target)
                        ? "§a" + args[1] + " is now following §f" + target.getName() + "§a."
                        : "§cFake player not found.");
                break;
            case "unfollow":
                if (args.length < 2) return usage(sender, "/fp unfollow <bot>");
                sender.sendMessage(BehaviorEngine.unfollow(manager, args[1])
                        ? "§eStopped following." : "§cThat bot was not following anyone.");
                break;
            case "movement": {
                if (args.length < 3) return usage(sender, "/fp movement <bot> <on|off>");
                // toggle returns null for words it does not know, so a typo shows the usage line
                // instead of silently switching movement off.
                Boolean on = toggle(args[2]);
                if (on == null) return usage(sender, "/fp movement <bot> <on|off>");
                sender.sendMessage(manager.setMovement(args[1], on) ? "§aMovement updated." : "§cFake player not found.");
                break;
            }
            case "combat": {
                if (args.length < 3) return usage(sender, "/fp combat <bot> <on|off>");
                Boolean on = toggle(args[2]);
                if (on == null) return usage(sender, "/fp combat <bot> <on|off>");
                sender.sendMessage(manager.setCombat(args[1], on) ? "§aCombat updated." : "§cFake player not found.");
                break;
            }
            case "chat":
                if (args.length < 3) return usage(sender, "/fp chat <bot> <message>");
                // Everything after the bot name is rejoined with single spaces, so a multi-word
                // message arrives as one string.
                sender.sendMessage(manager.botChat(args[1], join(args, 2)) ? "§aMessage sent." : "§cFake player not found.");
                break;
            case "botcmd":
                if (args.length < 3) return usage(sender, "/fp botcmd <bot> <command>");
                sender.sendMessage(manager.botCommand(args[1], join(args, 2)) ? "§aCommand sent." : "§cFake player not found.");
                break;
            case "aichat": {
                // With no extra words a fixed default prompt is used; otherwise every word after
                // "aichat" forms the prompt.
                String prompt = args.length >= 2
                        ? join(args, 1)
                        : "Write one short casual Minecraft chat message. Output only the message.";
                boolean started = ai.requestAiMessage(prompt);
                sender.sendMessage(started
                        ? "§aAI chat request started."
                        : "§eNo AI provider is currently available.");
                break;
            }
            case "pause": {
                // With an argument, only a recognised "on" word pauses; "off" or any unrecognised
                // word resumes, because Boolean.TRUE.equals(null) is false. Without an argument
                // the current state is flipped.
                boolean value = args.length >= 2 ? Boolean.TRUE.equals(toggle(args[1])) : !manager.isPaused();
                manager.setPaused(value);
                sender.sendMessage(value ? "§cBehavior engine paused." : "§aBehavior engine resumed.");
                break;
            }
            case "target":
                if (args.length < 2) return usage(sender, "/fp target <amount>");
                // An unparseable amount keeps the current target, and negatives are raised to 0;
                // with a target of 20, "abc" leaves 20 and "-5" sets 0.
                int value = Math.max(0, parseInt(args[1], manager.target()));
                manager.target(value);
                sender.sendMessage("§aPopulation target set to §f" + value + "§a.");
                break;
            case "reload":
                plugin.reloadConfig();
                manager.reloadSettings();
                sender.sendMessage("§aFakePopulation 1.9.0 configuration reloaded.");
                break;
            case "debug":
                sender.sendMessage("§7FakePopulation §f1.9.0 §8| §7live=§f" + manager.liveCount() +
                        " §7saved=§f" + manager.savedCount() + " §7target=§f" + manager.target() +
                        " §7paused=§f" + manager.isPaused());
                break;
            // Unknown subcommands fall through to the help text rather than an error message.
            default:
                sendHelp(sender);
        }
        return true;
    }

    /**
     * Static and package-private, so help can be shown without going through onCommand.
     */
    static void sendHelp(CommandSender sender) {
        sender.sendMessage("§8§m----------------------------------------");
        sender.sendMessage("§6§lFakePopulation §fv1.9.0 §7• Behavior Engine");
        sender.sendMessage("§e/fp §7- Open the control GUI");
        sender.sendMessage("§e/fp add <name> §7- Add a named fake player");
        sender.sendMessage("§e/fp random [amount] §7- Add random players");
        sender.sendMessage("§e/fp remove <name> §7- Remove and forget a bot");
        sender.sendMessage("§e/fp list §7- List online fake players");
        sender.sendMessage("§e/fp tp <name> §7- Teleport to a bot");
        sender.sendMessage("§e/fp follow <bot> <player> §7- Follow a real player");
        sender.sendMessage("§e/fp unfollow <bot> §7- Stop following");
        sender.sendMessage("§e/fp movement <bot> <on|off> §7- Toggle roaming");
        sender.sendMessage("§e/fp combat <bot> <on|off> §7- Toggle combat");
        sender.sendMessage("§e/fp chat <bot> <message> §7- Send bot chat");
        sender.sendMessage("§e/fp pause [on|off] §7- Pause behavior engine");
        sender.sendMessage("§e/fp reload §7- Reload configuration");
        sender.sendMessage("§8§m----------------------------------------");
    }

    private void list(CommandSender sender) {
        sender.sendMessage("§6Fake players (§f" + manager.liveCount() + "§6):");
        // liveCount is checked before iterating so an empty population prints "None online."
        // instead of just the header.
        if (manager.liveCount() == 0) { sender.sendMessage("§7None online."); return; }
        for (LiveBot live : manager.liveBots())
            sender.sendMessage("§8- §f" + live.record.name + " §7[" + BehaviorEngine.state(manager, live) + "] §8move=" + live.record.movement + " combat=" + live.record.combat);
    }

    /**
     * Always returns true so a caller can write "return usage(...)" and end onCommand in one step.
     */
    private static boolean usage(CommandSender sender, String usage) {
        sender.sendMessage("§eUsage: §f" + usage);
        return true;
    }

    /**
     * Any exception, whether from a non-number, null or a value beyond int range such as
     * "99999999999", yields the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Upper bound first, then lower; clamp(80, 1, 50) gives 50 and clamp(0, 1, 50) gives 1.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Six words each way, case-insensitive; null means unrecognised, which the movement and combat
     * cases treat as invalid input and the pause case treats as "off".
     */
    private static Boolean toggle(String raw) {
        if (raw == null) return null;
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "on": case "true": case "yes": case "enable": case "enabled": case "1": return true;
            case "off": case "false": case "no": case "disable": case "disabled": case "0": return false;
            default: return null;
        }
    }

    /**
     * Words are separated by one space each; a start index at or past the end gives an empty
     * string.
     */
    private static String join(String[] parts, int start) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < parts.length; i++) { if (out.length() > 0) out.append(' '); out.append(parts[i]); }
        return out.toString();
    }
}
