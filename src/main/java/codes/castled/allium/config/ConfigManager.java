/*
 * Loads the plugin's YAML configurations, keeps them by name, and carries settings from a
 * pre-recode config.yml into the current layout. loadAll runs in a fixed order: it extracts the
 * default config, migrates a legacy install, reloads, creates the backup, sync and version
 * helpers, syncs config.yml with its bundled copy, reloads again, runs version migrations and
 * prunes backups down to ten. importLegacyConfig is a separate, on-demand path that previews
 * legacy settings and, if asked, writes them into config.yml and its sibling files. Other files
 * are loaded through loadConfig into a shared map that saveConfig and getConfig read.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;
import codes.castled.allium.importer.LegacyTidy;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {

    private final PluginStart plugin;
    /**
     * Keyed by file name without ".yml"; "config" holds the main plugin config.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    /**
     * These three helpers stay null until loadAll runs, so their getters return null before then.
     */
    private BackupManager backupManager;
    private ConfigVersionManager versionManager;
    private ResourceSyncManager syncManager;

    public ConfigManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // This makes sure config.yml exists on disk before the legacy check reads it.
        plugin.saveDefaultConfig();
        migrateInstalledLegacyConfig();
        // The config is reloaded after the migration so getConfig reflects any rewritten file.
        plugin.reloadConfig();
        configs.put("config", plugin.getConfig());

        backupManager = new BackupManager(plugin);
        syncManager = new ResourceSyncManager(plugin);
        versionManager = new ConfigVersionManager(plugin, backupManager);
        // Syncing can change config.yml on disk, so the config is reloaded and its map entry
        // refreshed.
        syncManager.syncResource("config.yml");
        plugin.reloadConfig();
        configs.put("config", plugin.getConfig());

        // With the legacy migration stamping config-version 1, the version migration finds nothing
        // to do after a first-load carry-over.
        versionManager.migrate();
        backupManager.pruneOldBackups(10);
    }

    /// Recognizes a pre-recode `config.yml` and places its settings into the recoded configuration.
    private void migrateInstalledLegacyConfig() {
        // Two cases: firstLoad when the file is recognized as legacy; otherwise only leftover
        // legacy keys in an already-recoded file are handled, and the method returns when there
        // are none.
        Path folder = plugin.getDataFolder().toPath();
        Path file = folder.resolve("config.yml");

        try {
            YamlConfiguration current = LegacyConfigMigration.read(file);
            YamlConfiguration defaults = bundled("config.yml");
            boolean firstLoad = LegacyConfigMigration.legacy(current);

            List<String> leftovers = firstLoad ? List.of() : LegacyConfigMigration.leftovers(current, defaults);
            if (!firstLoad && leftovers.isEmpty()) return;

            YamlConfiguration source = current;
            if (!firstLoad) {
                // For a recoded file, the plan source is rebuilt from the leftovers plus renamed
                // and nested retired paths that are set in the file but absent from the defaults,
                // so bundled keys are never planned as legacy moves.
                source = new YamlConfiguration();
                for (String key : leftovers) source.set(key, current.get(key));
                for (String path : LegacyConfigMigration.RENAMED.keySet()) {
                    if (current.isSet(path) && !defaults.isSet(path))
                        source.set(path, current.get(path));
                }
                for (String path : LegacyConfigMigration.RETIRED.keySet()) {
                    if (path.contains(".") && current.isSet(path) && !defaults.isSet(path))
                        source.set(path, current.get(path));
                }
            }
            LegacyConfigMigration.Plan plan = LegacyConfigMigration.plan(source, defaults);

            YamlConfiguration target;
            if (firstLoad) {
                // The bundled defaults become the new config.yml, and the legacy file is
                // kept as config.legacy.yml.
                LegacyConfigMigration.backup(file, file.resolveSibling("config.legacy.yml"));
                // On first load the target is the bundled defaults, so the written file starts
                // from them with the legacy values applied, and config-version 1 marks it current.
                target = defaults;
                LegacyConfigMigration.apply(plan.into("config.yml"), target, null);
                target.set("config-version", 1);
            } else {
                LegacyConfigMigration.backup(file, file.resolveSibling("config.yml.before-legacy-cleanup"));
                // A legacy copy is made only if none exists, so an earlier config.legacy.yml is
                // never overwritten.
                if (!Files.exists(file.resolveSibling("config.legacy.yml")))
                    Files.copy(file, file.resolveSibling("config.legacy.yml"));
                target = current;
                LegacyConfigMigration.apply(plan.into("config.yml"), target, defaults);
                LegacyConfigMigration.removeLegacy(target, plan, defaults);
            }

            // Moves meant for autorestart.yml or explosions.yml go to those files; the bundled
            // file is extracted first if it is missing, and a file is rewritten only when applying
            // the moves changed it.
            for (String other : List.of("autorestart.yml", "explosions.yml")) {
                List<LegacyConfigMigration.Move> moves = plan.into(other);
                if (moves.isEmpty()) continue;
                Path otherFile = folder.resolve(other);
                if (!Files.exists(otherFile)) plugin.saveResource(other, false);
                YamlConfiguration otherConfig = LegacyConfigMigration.read(otherFile);
                LegacyConfigMigration.Result result = LegacyConfigMigration.apply(moves, otherConfig, bundled(other));
                if (!result.changed().isEmpty()) YamlFiles.replace(otherFile, otherConfig);
            }

            // config.yml is written only after its sibling files have been handled.
            YamlFiles.replace(file, target);

            Path report = folder.resolve("import/config-migration.txt");
            Files.createDirectories(report.getParent());
            Files.writeString(report, LegacyConfigMigration.report(plan,
                    (firstLoad ? "Legacy Allium's config.yml, carried into this Allium's config.yml on "
                            : "Legacy sections moved out of config.yml on ") + LocalDate.now() + "."));
            plugin.logger().info((firstLoad
                    ? "Carried the legacy config.yml into this Allium's layout: "
                    : "Moved legacy sections out of config.yml: ") + plan.moves().size() + " setting(s) kept, "
                    + plan.retired().size() + " retired or handed to their owner. The legacy file is "
                    + "config.legacy.yml; see import/config-migration.txt.");
        } catch (IOException | InvalidConfigurationException error) {
            // Read or parse failures are rethrown unchecked, which stops loadAll.
            throw new IllegalStateException("Could not read or carry over config.yml", error);
        }
    }

    /**
     * With apply false this only previews; reply receives player-facing messages that use & colour
     * codes.
     */
    public void importLegacyConfig(boolean apply, Consumer<String> reply)
            throws IOException, InvalidConfigurationException {
        Path folder = plugin.getDataFolder().toPath();
        Path file = folder.resolve("config.yml");
        // Falls back to the pre-format backup when no legacy source file exists and the
        // backup still holds legacy settings.
        Path sourceFile = LegacyTidy.source(folder, "config.legacy.yml");
        Path formatBackup = file.resolveSibling("config.yml.before-format");
        if (!Files.isRegularFile(sourceFile)
                && Files.isRegularFile(formatBackup)
                && LegacyConfigMigration.legacy(LegacyConfigMigration.read(formatBackup))) {
            sourceFile = formatBackup;
        }
        if (!Files.isRegularFile(sourceFile)) {
            reply.accept("&cPut the pre-recode settings in plugins/Allium/config.legacy.yml first.");
            return;
        }

        YamlConfiguration defaults = bundled("config.yml");
        LegacyConfigMigration.Plan plan = LegacyConfigMigration.plan(LegacyConfigMigration.read(sourceFile), defaults);

        // The target is the live config.yml; sibling files missing from disk are stood in for by
        // their bundled defaults and extracted before anything is written.
        YamlConfiguration target = LegacyConfigMigration.read(file);
        LegacyConfigMigration.Result result = LegacyConfigMigration.apply(plan.into("config.yml"), target, defaults);

        // Bundled configs may not have been extracted yet, so fall back to defaults.
        Map<String, YamlConfiguration> others = new LinkedHashMap<>();
        Map<String, LegacyConfigMigration.Result> otherResults = new LinkedHashMap<>();
        for (String other : List.of("autorestart.yml", "explosions.yml")) {
            List<LegacyConfigMigration.Move> moves = plan.into(other);
            if (moves.isEmpty()) continue;
            Path otherFile = folder.resolve(other);
            YamlConfiguration otherConfig = Files.exists(otherFile)
                    ? LegacyConfigMigration.read(otherFile)
                    : bundled(other);
            others.put(other, otherConfig);
            otherResults.put(other, LegacyConfigMigration.apply(moves, otherConfig, bundled(other)));
        }

        // Totals combine config.yml with its siblings: 3 changes in config.yml and 2 in
        // explosions.yml report 5 settings to write.
        int changed = result.changed().size()
                + otherResults.values().stream().mapToInt(r -> r.changed().size()).sum();
        int kept = result.kept().size()
                + otherResults.values().stream().mapToInt(r -> r.kept().size()).sum();
        reply.accept("&7Legacy config: &f" + changed + " &7settings to write, &f" + kept
                + " &7custom settings kept, &f" + plan.retired().size() + " &7retired or owned elsewhere.");
        plugin.logger().info("Legacy config import: config.yml " + result.changed()
                + ", kept " + result.kept() + "; " + otherResults);

        // Nothing is written when previewing or when no move changes a value; kept settings alone
        // never trigger a write.
        if (!apply || changed == 0) return;

        LegacyConfigMigration.backup(file, file.resolveSibling("config.yml.before-legacy-import"));
        // Only rewrite config.yml when a move changed it.
        if (!result.changed().isEmpty()) YamlFiles.normalize(file, target);
        // Each changed sibling is backed up if it exists, or extracted from the bundle if not,
        // before being written.
        for (var entry : others.entrySet()) {
            if (otherResults.get(entry.getKey()).changed().isEmpty()) continue;
            Path otherFile = folder.resolve(entry.getKey());
            if (Files.exists(otherFile)) {
                LegacyConfigMigration.backup(otherFile,
                        otherFile.resolveSibling(entry.getKey() + ".before-legacy-import"));
            } else {
                plugin.saveResource(entry.getKey(), false);
            }
            YamlFiles.normalize(otherFile, entry.getValue());
        }
        // The running config is not reloaded here, so the imported values wait for a restart.
        reply.accept("&aSaved legacy settings. Restart Allium's server to activate the imported configuration.");
    }

    /// Loads the bundled default of a resource, used as the comparison point for
    /// customized values.
    private YamlConfiguration bundled(String name) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (var reader = new InputStreamReader(plugin.getResource(name), StandardCharsets.UTF_8)) {
            yaml.load(reader);
        }
        return yaml;
    }

    /**
     * Extracts the bundled copy only when the file is missing and a bundled resource exists, then
     * loads the file and replaces any earlier map entry under that name.
     */
    public FileConfiguration loadConfig(String name) {
        File file = new File(plugin.getDataFolder(), name + ".yml");
        if (!file.exists() && plugin.getResource(name + ".yml") != null) {
            plugin.saveResource(name + ".yml", false);
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        configs.put(name, config);
        return config;
    }

    /**
     * Does nothing for names never loaded; save errors are logged rather than thrown.
     */
    public void saveConfig(String name) {
        FileConfiguration config = configs.get(name);
        if (config == null) return;
        File file = new File(plugin.getDataFolder(), name + ".yml");
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.logger().severe("Failed to save " + name + ".yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig(String name) {
        return configs.get(name);
    }

    /**
     * Clearing the map drops files loaded through loadConfig; only "config" is put back by
     * loadAll, so others must be loaded again.
     */
    public void reloadAll() {
        configs.clear();
        loadAll();
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    public ConfigVersionManager getVersionManager() {
        return versionManager;
    }

    public ResourceSyncManager getSyncManager() {
        return syncManager;
    }
}
