// Stand-in for Bukkit's YamlConfiguration, reading and writing YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }

    /**
     * Bad YAML, or a top level that is not a map, raises IOException here, whereas Bukkit's
     * loadFromString raises InvalidConfigurationException.
     */
    @Override public void loadFromString(String contents) throws IOException {
        root.clear();
        try {
            Object loaded = new Yaml().load(contents);
            if (loaded == null) return;
            if (!(loaded instanceof Map<?, ?> map)) throw new IOException("Top level is not a map");
            root.putAll(normalise(map));
        } catch (RuntimeException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> normalise(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            out.put(String.valueOf(entry.getKey()), value instanceof Map<?, ?> child ? normalise(child) : value);
        }
        return out;
    }

    /** A missing or unreadable file gives an empty configuration; the problem is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

}
