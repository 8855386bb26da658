/*
 * Keeps an installed YAML file in the plugin's data folder in step with the copy bundled in the
 * plugin jar. syncResource copies the bundled file when none is installed. Otherwise it loads
 * both, runs the language color upgrade for paths under lang/ (after backing up the file), merges
 * missing keys through the recursive mergeDefaults, and hands the result to YamlFiles.normalize to
 * render and write. Installed values are never overwritten. A failure to read either file or to
 * make the color backup returns 0 before anything is written.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Merges bundled defaults into installed YAML data. Existing values are
 * kept; only missing keys and sections are inserted.
 */
public final class ResourceSyncManager {

    private final PluginStart plugin;

    public ResourceSyncManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies {@code resourcePath} if it does not exist. If it exists, inserts
     * any top-level or nested keys missing from the installed file.
     *
     * @return number of content nodes inserted; -1 for first copy; 0 for no change or failure.
     */
    public int syncResource(String resourcePath) {
        InputStream bundle = plugin.getResource(resourcePath);
        // A null bundle means there is nothing to copy or merge, so the call reports no change.
        if (bundle == null) {
            return 0;
        }

        File target = new File(plugin.getDataFolder(), resourcePath);
        // On first install the bundled file is copied verbatim without overwriting, and -1 lets
        // callers tell a fresh copy apart from a sync that changed nothing.
        if (!target.exists()) {
            plugin.saveResource(resourcePath, false);
            return -1;
        }

        FileConfiguration bundledConfig;
        try (InputStreamReader reader = new InputStreamReader(bundle, StandardCharsets.UTF_8)) {
            bundledConfig = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.logger().severe("Failed to read bundled resource: " + resourcePath);
            return 0;
        }

        YamlConfiguration userConfig = new YamlConfiguration();
        try {
            // Broken YAML returns here, so an operator's unreadable file is never replaced by the
            // defaults.
            userConfig.load(target);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.logger().warning("Kept invalid YAML untouched: " + resourcePath);
            return 0;
        }

        // Only language files get the color upgrade; it edits userConfig in memory and returns how
        // many values it changed.
        int colorMigrations = resourcePath.startsWith("lang/") ? LanguageColors.upgrade(userConfig) : 0;
        if (colorMigrations > 0) {
            Path backup = target.toPath().resolveSibling(target.getName() + ".before-color-fix");
            try {
                // An existing backup is left alone, so it keeps the earliest copy from before any
                // upgrade.
                if (!Files.exists(backup)) {
                    Files.copy(target.toPath(), backup, StandardCopyOption.COPY_ATTRIBUTES);
                }
            } catch (IOException e) {
                plugin.logger().warning("Kept language unchanged: color-upgrade backup failed for " + resourcePath);
                // Returning before normalize means the in-memory color changes are dropped rather
                // than written without a backup.
                return 0;
            }
        }

        // An empty prefix makes top-level paths the bare key, as in "a" rather than ".a".
        int inserted = mergeDefaults(bundledConfig, userConfig, "");
        try {
            // Runs even when nothing was inserted, so color migrations and formatting changes
            // still reach the file.
            YamlFiles.normalize(target.toPath(), userConfig);
            if (inserted > 0) {
                plugin.logger().info("Synced " + inserted + " missing key(s) into " + resourcePath);
            }
        } catch (IOException e) {
            plugin.logger().warning("YAML normalization failed: " + resourcePath);
        }
        // The count is returned even when normalization failed, so a positive result does not
        // prove the file was written.
        return inserted;
    }

    /**
     * Recursively inserts every key of defaults that target lacks and returns how many nodes it
     * created. For example, defaults {a: 1, b: {c: 2, d: 3}} and target {b: {c: 9}} give a and
     * b.d, return 2, and leave c as 9.
     */
    int mergeDefaults(ConfigurationSection defaults, ConfigurationSection target, String prefix) {
        int inserted = 0;
        Set<String> keys = defaults.getKeys(false);

        for (String key : keys) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection childDefaults = defaults.getConfigurationSection(key);
                if (childDefaults == null) continue;
                // A message entry is copied as one value when its key is missing, so a partly
                // edited message never gets sound or pitch parts added.
                if (isMessageEntry(childDefaults)) {
                    if (!target.contains(key)) {
                        target.set(key, defaults.get(key));
                        inserted++;
                    }
                } else {
                    if (!target.isConfigurationSection(key)) {
                        // When the user holds a plain value where the defaults have a section, the
                        // user's value wins and that whole subtree is skipped.
                        if (target.contains(key)) {
                            continue;
                        }
                        // A new empty section counts as one insertion before the recursion fills
                        // it, so a missing section with two leaves adds 3.
                        target.createSection(key);
                        inserted++;
                    }
                    ConfigurationSection childTarget = target.getConfigurationSection(key);
                    if (childTarget != null) {
                        inserted += mergeDefaults(childDefaults, childTarget, path);
                    }
                }
            } else if (!target.contains(key)) {
                target.set(key, defaults.get(key));
                inserted++;
                plugin.logger().debug("Inserted missing key: " + path);
            }
        }
        return inserted;
    }

    /** Recognises message entries (text/sound/volume/pitch) so they are copied whole instead of merged key by key. */
    static boolean isMessageEntry(ConfigurationSection section) {
        // Needs text or sound and nothing outside the four names: {text, sound} qualifies, while
        // {volume} alone or {text, color} does not.
        Set<String> keys = section.getKeys(false);
        return (keys.contains("text") || keys.contains("sound"))
                && Set.of("text", "sound", "volume", "pitch").containsAll(keys);
    }
}
