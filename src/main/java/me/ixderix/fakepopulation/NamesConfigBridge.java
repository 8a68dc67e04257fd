/*
 * Fills a caller-supplied list with fake-player names read from names.yml in the plugin data
 * folder. When names.yml is missing, it first tries to convert an existing names.txt into YAML,
 * then copies the bundled resource. Reading tries the keys "names", "npc-names" and "players" in
 * that order, then falls back to a plain scan for dash-prefixed lines. Every candidate passes
 * through cleanName and validName, and duplicates are dropped without regard to case.
 */
package me.ixderix.fakepopulation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

final class NamesConfigBridge {
    private NamesConfigBridge() {
    }

    /**
     * The list is cleared first, so every early return leaves the caller with an empty list rather
     * than stale names.
     */
    static void load(FakePopulationPlugin plugin, List<String> target) {
        target.clear();
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dataFolder.mkdirs();
        }

        File names = new File(dataFolder, "names.yml");
        if (!names.exists()) {
            File legacy = new File(dataFolder, "names.txt");
            if (legacy.exists()) {
                try {
                    List<String> migrated = new ArrayList<>();
                    for (String raw : Files.readAllLines(legacy.toPath(), StandardCharsets.UTF_8)) {
                        String cleaned = cleanName(raw);
                        if (validName(cleaned)) {
                            migrated.add(cleaned);
                        }
                    }
                    // Only valid names are written; an empty result still produces a file holding
                    // just "names:", so the bundled resource is not copied afterwards.
                    writeYaml(names, migrated);
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not migrate names.txt to names.yml: " + e.getMessage());
                }
            }
            // Checked again because the conversion above may have just created the file;
            // saveResource throws IllegalArgumentException when the resource is not bundled in the
            // jar.
            if (!names.exists()) {
                try {
                    plugin.saveResource("names.yml", false);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Could not create names.yml: " + e.getMessage());
                }
            }
        }

        if (!names.exists()) {
            return;
        }

        List<String> rawNames = new ArrayList<>();
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(names);
            rawNames.addAll(yaml.getStringList("names"));
            if (rawNames.isEmpty()) {
                rawNames.addAll(yaml.getStringList("npc-names"));
            }
            if (rawNames.isEmpty()) {
                rawNames.addAll(yaml.getStringList("players"));
            }
            if (rawNames.isEmpty()) {
                // Raw scan for files where the YAML parser finds none of the three keys: a line
                // such as "  - Steve # main" yields "Steve", and lines without a leading dash are
                // skipped.
                for (String raw : Files.readAllLines(names.toPath(), StandardCharsets.UTF_8)) {
                    String trimmed = raw.trim();
                    if (!trimmed.startsWith("-")) {
                        continue;
                    }
                    String cleaned = cleanName(trimmed.substring(1));
                    if (!cleaned.isBlank()) {
                        rawNames.add(cleaned);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read names.yml: " + e.getMessage());
            // On a read failure the list stays empty and the summary log below is skipped.
            return;
        }

        Set<String> seen = new HashSet<>();
        for (String raw : rawNames) {
            String cleaned = cleanName(raw);
            if (!validName(cleaned)) {
                continue;
            }
            // Folded with Locale.ROOT so "Steve" and "steve" count once, and the first spelling is
            // the one kept.
            String key = cleaned.toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                target.add(cleaned);
            }
        }

        if (target.isEmpty()) {
            plugin.getLogger().warning("names.yml contains no valid Minecraft names. Random fake-player spawning will have no names available.");
        } else {
            plugin.getLogger().info("Loaded " + target.size() + " fake-player names from names.yml.");
        }
    }

    /**
     * Trims the input, drops everything from the first '#', then strips one matching pair of
     * quotes; "'Alex_1' # x" becomes "Alex_1", and null becomes "".
     */
    private static String cleanName(String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw.trim();
        int comment = cleaned.indexOf('#');
        if (comment >= 0) {
            cleaned = cleaned.substring(0, comment).trim();
        }
        if (cleaned.length() >= 2
                && ((cleaned.startsWith("\"") && cleaned.endsWith("\""))
                || (cleaned.startsWith("'") && cleaned.endsWith("'")))) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        return cleaned;
    }

    private static boolean validName(String name) {
        // matches() must cover the whole string: 3 to 16 ASCII letters, digits or underscores, so
        // "ab" and "name-1" are rejected.
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    /**
     * Builds the YAML by hand and checks each name again, so only plain tokens are written
     * unquoted; Files.write replaces any existing content.
     */
    private static void writeYaml(File file, List<String> names) throws IOException {
        List<String> yaml = new ArrayList<>();
        yaml.add("names:");
        for (String name : names) {
            if (validName(name)) {
                yaml.add("  - " + name);
            }
        }
        Files.write(file.toPath(), yaml, StandardCharsets.UTF_8);
    }
}
