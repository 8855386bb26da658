/*
 * Produces ModGuard's configuration file. Bundled defaults come from a resource lookup, and load
 * reads the file from the folder, creating it first when it is absent. Creation starts from the
 * bundled defaults. When legacy settings or rules are found through the Locator, they are merged
 * in via LegacyModGuard.apply and a text report lists what was copied and what was retired. Only a
 * folder path, a resource function, a log sink and a locator are needed.
 */
package codes.castled.allium.modguard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Creates ModGuard's current-schema configuration without constructing a server runtime. */
public final class ModGuardFiles {
    /** The ModGuard configuration file name. */
    public static final String FILE = "modguard.yml";
    /** Human-readable migration report. */
    static final String REPORT = "import/modguard-migration.txt";

    /** Resolves a logical legacy source path. */
    @FunctionalInterface
    public interface Locator {
        /** Finds the expected legacy source or returns a non-regular path. */
        Path find(String logicalRelativePath) throws IOException;
    }

    private final Path folder;
    private final Function<String, InputStream> resources;
    private final Consumer<String> log;
    /**
     * Resolves legacy paths. A result that is not a regular file is treated as absent.
     */
    private final Locator legacy;

    /** Supplies ModGuard's bundled defaults and legacy locator. */
    public ModGuardFiles(Path folder, Function<String, InputStream> resources, Consumer<String> log, Locator legacy) {
        this.folder = folder; this.resources = resources; this.log = log; this.legacy = legacy;
    }

    /** Loads ModGuard's bundled default configuration. */
    public YamlConfiguration bundled() throws IOException, InvalidConfigurationException {
        YamlConfiguration bundled = new YamlConfiguration();
        try (InputStream input = resources.apply(FILE)) {
            // A null stream from the resource function counts as a missing bundled file.
            if (input == null) throw new IOException("modguard.yml is missing from the jar");
            bundled.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        return bundled;
    }

    /** Loads modguard.yml, creating it first when missing. */
    public YamlConfiguration load() throws IOException, InvalidConfigurationException {
        Path current = folder.resolve(FILE);
        // An existing file is never overwritten, so the legacy import only happens on the first
        // load that creates it.
        if (!Files.exists(current)) create(current);
        YamlConfiguration yaml = new YamlConfiguration(); yaml.load(current.toFile()); return yaml;
    }

    /** Creates the file from the bundled defaults, importing legacy ModGuard settings when present. */
    private void create(Path target) throws IOException, InvalidConfigurationException {
        YamlConfiguration current = bundled();
        ConfigurationSection settings = null; String settingsSource = null;
        // A standalone modguard/config.yml wins. Otherwise the modguard section of
        // config.legacy.yml is used, then that of config.yml, taking the first file that has the
        // section.
        Path standalone = legacy.find("modguard/config.yml");
        if (Files.isRegularFile(standalone)) { settings = read(standalone); settingsSource = folder.relativize(standalone).toString(); }
        else for (String combined : new String[] {"config.legacy.yml", "config.yml"}) {
            Path candidate = legacy.find(combined);
            if (!Files.isRegularFile(candidate)) continue;
            ConfigurationSection source = read(candidate).getConfigurationSection("modguard");
            if (source != null) { settings = source; settingsSource = folder.relativize(candidate) + " (modguard section)"; break; }
        }
        // Legacy rules are read independently of the settings, and either one alone is enough to
        // trigger the import.
        Path rulesPath = legacy.find("modguard/rules.yml");
        YamlConfiguration rules = Files.isRegularFile(rulesPath) ? read(rulesPath) : null;
        if (settings != null || rules != null) {
            // current, the freshly loaded bundled defaults, is passed in here and is saved after
            // the import. The copied and retired lists fill the report.
            LegacyModGuard.Result result = LegacyModGuard.apply(settings, rules, current);
            // The report header names the date, the settings source ("-" if none) and the rules
            // source ("bundled" if none).
            StringBuilder report = new StringBuilder("# Legacy ModGuard settings carried into ")
                    .append(FILE).append(" on ").append(LocalDate.now()).append(".\n# From: ")
                    .append(settingsSource == null ? "-" : settingsSource).append("; rules: ")
                    .append(rules == null ? "bundled" : folder.relativize(rulesPath)).append('\n');
            result.copied().forEach(line -> report.append("copied   ").append(line).append('\n'));
            result.retired().forEach(line -> report.append("retired  ").append(line).append('\n'));
            // The report is written under the folder, replacing any earlier report at that path.
            Path file = folder.resolve(REPORT); Files.createDirectories(file.getParent()); Files.writeString(file, report.toString());
            log.accept("[ModGuard] Carried legacy ModGuard settings into " + FILE + ": "
                    + result.copied().size() + " kept, " + result.retired().size() + " retired; see " + REPORT + ".");
        }
        // The folder is created before saving because the target may be the first file in it.
        Files.createDirectories(folder); current.save(target.toFile());
    }

    /** Parses one YAML file. */
    private static YamlConfiguration read(Path source) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration(); yaml.load(source.toFile()); return yaml;
    }
}
