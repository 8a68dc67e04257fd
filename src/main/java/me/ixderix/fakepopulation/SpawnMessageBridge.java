/*
 * Forwards spawn and add command results to the sender, except a null message and the success
 * messages matched below, which are dropped.
 */
package me.ixderix.fakepopulation;

import org.bukkit.command.CommandSender;

final class SpawnMessageBridge {
    private SpawnMessageBridge() {}

    static void sendAddResult(CommandSender sender, String message) {
        if (message == null) {
            return;
        }
        // Prefixed messages without a slash are dropped; those with one are sent unless they equal
        // the exact 1/1 forms checked below.
        if (message.startsWith("§aAdded §f") && !message.contains("/")) {
            return;
        }
        if (message.startsWith("§aSpawned §f") && !message.contains("/")) {
            return;
        }
        if (message.equals("§aAdded a physical fake player.")) {
            return;
        }
        if (message.equals("§aAdded §f1§a/§f1 fake players.")) {
            return;
        }
        if (message.equals("§aSpawned §f1§a/§f1 fake players.")) {
            return;
        }
        sender.sendMessage(message);
    }
}
