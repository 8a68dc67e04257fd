// Stand-in for Bukkit's FileConfigurationOptions: only copyDefaults.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private final FileConfiguration owner;
    private boolean copyDefaults;

    FileConfigurationOptions(FileConfiguration owner) { this.owner = owner; }

    public boolean copyDefaults() { return copyDefaults; }

    /** With true, values of the defaults that this configuration lacks are copied into it. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        // Copies the defaults at once through the owner, whereas Bukkit's only sets the flag.
        if (value) owner.copyMissingDefaults();
        return this;
    }
}
