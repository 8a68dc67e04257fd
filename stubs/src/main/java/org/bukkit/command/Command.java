// Stand-in for Bukkit's Command: a named command with aliases, usage and an optional permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    /**
     * Empty by default, where Bukkit's is "/" plus the name.
     */
    private String usage = "";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage; return this; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
