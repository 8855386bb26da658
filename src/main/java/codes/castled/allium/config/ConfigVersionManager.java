/*
 * Upgrades config.yml's "config-version" toward CURRENT_VERSION through registered migrations,
 * each turning one version into another. migrate sorts the steps by source version and runs each
 * whose source matches the version reached so far, then stamps and saves the config. register
 * calls must come before migrate for their steps to run.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigVersionManager {

    /**
     * Configs at or above this version are left untouched by migrate.
     */
    public static final int CURRENT_VERSION = 1;

    private final PluginStart plugin;
    private final BackupManager backupManager;
    private final List<Migration> migrations = new ArrayList<>();

    public ConfigVersionManager(PluginStart plugin, BackupManager backupManager) {
        this.plugin = plugin;
        this.backupManager = backupManager;
        registerMigrations();
    }

    /** Built-in migrations keyed by config version. None are registered; add a `register(from, to, ...)` entry when config structure changes. */
    private void registerMigrations() {
    }

    public void register(int fromVersion, int toVersion, Consumer<FileConfiguration> action) {
        migrations.add(new Migration(fromVersion, toVersion, action));
    }

    public boolean migrate() {
        FileConfiguration config = plugin.getConfig();
        // A missing key reads as version 0.
        int currentVersion = config.getInt("config-version", 0);
        if (currentVersion >= CURRENT_VERSION) return false;

        // A version-0 config skips the backup; only a file that already carries a version is
        // backed up first.
        if (currentVersion > 0) {
            plugin.logger().info("Config version " + currentVersion + " -> " + CURRENT_VERSION + ". Backing up before migration...");
            backupManager.backupAll();
        }

        // Sorting by source version lets a chain run in one pass: steps 0→1 and 1→2, registered in
        // any order, run as 0→1 and then 1→2.
        migrations.sort(Comparator.comparingInt(migration -> migration.fromVersion));
        int version = currentVersion;
        for (Migration m : migrations) {
            if (m.fromVersion == version) {
                try {
                    plugin.logger().info("Running migration: v" + m.fromVersion + " -> v" + m.toVersion);
                    m.action.accept(config);
                    version = m.toVersion;
                } catch (Exception e) {
                    plugin.logger().severe("Migration v" + m.fromVersion + " -> v" + m.toVersion + " failed: " + e.getMessage());
                    // On failure migrate returns false without stamping or saving, so the steps
                    // already applied stay in memory only.
                    return false;
                }
            }
        }

        // The version is set to CURRENT_VERSION after the loop, whatever version the chain
        // reached; with no migrations registered, a version-0 config is just stamped 1 and saved.
        config.set("config-version", CURRENT_VERSION);
        plugin.saveConfig();
        plugin.logger().info("Config migrated to version " + CURRENT_VERSION + ".");
        return true;
    }

    /**
     * One immutable step: the action is applied to a config that is at fromVersion and is expected
     * to leave it at toVersion.
     */
    private static final class Migration {
        final int fromVersion;
        final int toVersion;
        final Consumer<FileConfiguration> action;

        Migration(int fromVersion, int toVersion, Consumer<FileConfiguration> action) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.action = action;
        }
    }
}
