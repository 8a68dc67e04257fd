// Stand-in for Bukkit's FileConfiguration: nested maps addressed by dotted paths, with defaults.
// The two-argument getters read this configuration's own values; the one-argument ones fall back
// to the defaults, as Bukkit's do.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions(this);

    public FileConfigurationOptions options() { return options; }
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
    public FileConfiguration getDefaults() { return defaults; }

    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws IOException;

    /**
     * Leaf values are copied once, at this call. Bukkit's copyDefaults(true) copies nothing at
     * that moment. It adds the defaults whenever keys are listed or the file is saved, so defaults
     * set after the call still count there.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    void copyMissingDefaults() {
        if (defaults == null) return;
        for (String path : defaults.getKeys(true)) {
            Object value = defaults.get(path);
            if (!(value instanceof Map) && !contains(path)) set(path, value);
        }
    }

    @SuppressWarnings("unchecked")
    private Object raw(String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    @Override public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(root, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> map, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof Map) collect((Map<String, Object>) entry.getValue(), key + ".", true, keys);
        }
    }

    /**
     * Looks only at this configuration's own values. Bukkit's one-argument contains also counts a
     * value that is present only in the defaults.
     */
    @Override public boolean contains(String path) { return raw(path) != null; }
    @Override public Object get(String path) {
        Object value = raw(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }
    @Override public Object get(String path, Object def) {
        Object value = raw(path);
        return value == null ? def : value;
    }
    @Override public String getString(String path) { Object v = get(path); return v == null ? null : v.toString(); }
    @Override public String getString(String path, String def) { Object v = get(path, def); return v == null ? def : v.toString(); }
    @Override public int getInt(String path) { return getInt(path, defaults == null ? 0 : defaults.getInt(path, 0)); }
    @Override public int getInt(String path, int def) { Object v = get(path, def); return v instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, defaults != null && defaults.getBoolean(path, false)); }
    @Override public boolean getBoolean(String path, boolean def) { Object v = get(path, def); return v instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return getDouble(path, defaults == null ? 0 : defaults.getDouble(path, 0)); }
    @Override public double getDouble(String path, double def) { Object v = get(path, def); return v instanceof Number n ? n.doubleValue() : def; }
    @Override public List<?> getList(String path) { Object v = get(path); return v instanceof List<?> l ? l : null; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) out.add(String.valueOf(item));
        }
        return out;
    }
}
