// Stand-in for Bukkit's PluginDescriptionFile: the plugin.yml fields the host uses.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, Map.of(), Map.of());
    }

    private PluginDescriptionFile(String name, String version, String main,
            Map<String, Map<String, Object>> commands, Map<String, Map<String, Object>> permissions) {
        this.name = name; this.version = version; this.main = main; this.commands = commands; this.permissions = permissions;
    }

    /** Reads name, version, main, commands and permissions; name, version and main are required. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException("Invalid plugin.yml: " + e.getMessage());
        }
        if (map == null) throw new InvalidDescriptionException("Empty plugin.yml");
        for (String key : new String[]{"name", "version", "main"}) {
            if (map.get(key) == null) throw new InvalidDescriptionException(key + " is not defined");
        }
        // The name is taken exactly as written. Bukkit's checks it against letters, digits,
        // underscores, dots and hyphens, and turns spaces into underscores.
        this.name = map.get("name").toString();
        this.version = map.get("version").toString();
        this.main = map.get("main").toString();
        this.commands = sections(map.get("commands"));
        this.permissions = sections(map.get("permissions"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>()));
        }
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
