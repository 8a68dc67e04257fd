// Stand-in for Bukkit's PluginCommand: a plugin.yml command handed to the plug-in's executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    /**
     * Starts null, where Bukkit's defaults to the owning plug-in.
     */
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Refuses senders without the command's permission; a false result prints the usage. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in makes this return false, where Bukkit throws a CommandException.
        if (!owner.isEnabled()) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
