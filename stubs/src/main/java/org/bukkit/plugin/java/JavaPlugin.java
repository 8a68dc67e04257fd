// Stand-in for Bukkit's JavaPlugin: the loader calls init, then the host enables it. Config comes
// from plugins/<name>/config.yml with the jar's config.yml as defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called once by the loader before onLoad and onEnable. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        // A plain Logger named after the plug-in, whereas Bukkit's JavaPlugin uses a PluginLogger
        // that prefixes each message with the plug-in's name.
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach((name, section) -> {
            PluginCommand command = new PluginCommand(name, this);
            Object aliases = section.get("aliases");
            if (aliases instanceof Collection<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(aliases.toString()));
            if (section.get("permission") != null) command.setPermission(section.get("permission").toString());
            if (section.get("usage") != null) command.setUsage(section.get("usage").toString());
            commands.put(name.toLowerCase(java.util.Locale.ROOT), command);
        });
    }

    public Collection<PluginCommand> getCommands() { return commands.values(); }
    /**
     * Finds a command only by its own name in this plug-in's map. Bukkit's looks it up through the
     * server, where an alias or the name prefixed with the plug-in's name also resolves.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(java.util.Locale.ROOT)); }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Server getServer() { return server; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /** Copies a resource of the plug-in's jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        try (in) {
            out.getParentFile().mkdirs();
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
