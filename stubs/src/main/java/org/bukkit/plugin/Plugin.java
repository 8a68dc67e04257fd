// Stand-in for Bukkit's Plugin interface.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    File getDataFolder();
    FileConfiguration getConfig();
    Server getServer();
    PluginDescriptionFile getDescription();
    void onEnable();
    void onDisable();
}
