package codes.castled.allium.tool;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolDefinitionParser;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.disarmer.LegacyMobDisarmerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Installs and loads Allium's {@code tools/} directory. Every {@code .yml} file there describes
 * one {@link ToolDefinition}; files are loaded in name order, and every problem is reported
 * per file — never a plugin-wide failure.
 *
 * <p>On first start the loader creates the directory and installs {@link #MOB_DISARMER_FILE}: the
 * Mob Disarmer's entire definition lives in that file. When upgrading from the layout that kept the
 * tool in {@code config.yml}'s {@code tools.mob-disarmer}, its values move into the file
 * instead — so a server that tuned the tool doesn't wake up to defaults. Either way, the directory's
 * existence is the marker: once it exists, the Mob Disarmer is not copied in again and deleting its
 * file deletes it.
 *
 * <p>Bundled definitions that are new since the last run are installed the same way, recorded by
 * name in a hidden {@link #INSTALLED_FILE} marker: a default already installed once stays deleted
 * once deleted.
 */
public final class ToolDefinitionLoader {

    /** The directory holding tool definitions, under the plugin's data folder. */
    public static final String DIRECTORY = "tools";

    /** The Mob Disarmer's definition, inside {@link #DIRECTORY}. */
    public static final String MOB_DISARMER_FILE = "mob_disarmer.yml";

    /** The bundled copy of the Mob Disarmer definition inside the jar's {@code resources/} folder. */
    public static final String MOB_DISARMER_RESOURCE = DIRECTORY + "/" + MOB_DISARMER_FILE;

    /** Hidden marker, directly under {@link #DIRECTORY}, recording which bundled defaults were installed once. */
    public static final String INSTALLED_FILE = ".defaults";

    private final File dataFolder;
    private final Supplier<InputStream> bundledMobDisarmer;
    private final Function<String, InputStream> resources;
    private final List<String> bundledDefaults;
    private final Consumer<String> info;
    private final Consumer<String> warning;

    public ToolDefinitionLoader(File dataFolder, Supplier<InputStream> bundledMobDisarmer,
                                Consumer<String> info, Consumer<String> warning) {
        // The convenience form bundles only the Mob Disarmer: every other resource path resolves
        // to null, so it is the sole default ever installed.
        this(dataFolder,
                path -> MOB_DISARMER_RESOURCE.equals(path) ? bundledMobDisarmer.get() : null,
                List.of(MOB_DISARMER_FILE), info, warning);
    }

    /**
     * @param resources      any bundled resource by its path under {@code resources/}, or
     *                       {@code null} if there is none.
     * @param bundledDefaults every bundled default definition, as file names inside {@link #DIRECTORY}.
     *                        New entries are installed on existing servers too; see the class docs.
     * @param info           where install and migration messages go.
     * @param warning        where ignored configuration findings go.
     */
    public ToolDefinitionLoader(File dataFolder, Function<String, InputStream> resources,
                                List<String> bundledDefaults, Consumer<String> info, Consumer<String> warning) {
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.resources = Objects.requireNonNull(resources, "resources");
        // Derived from resources rather than stored separately, so the first-run copy and the
        // migration read the same bundled file the general lookup would.
        this.bundledMobDisarmer = () -> resources.apply(MOB_DISARMER_RESOURCE);
        // Copied so later changes to the caller's list cannot alter which defaults count as new; a
        // null list fails here.
        this.bundledDefaults = List.copyOf(bundledDefaults);
        this.info = Objects.requireNonNull(info, "info");
        this.warning = Objects.requireNonNull(warning, "warning");
    }

    /**
     * What {@link #load} produced. {@code rejected} carries every file that was skipped whole and
     * why — valid definitions load regardless, so this is information, not a failure signal.
     */
    public record Loaded(List<ToolDefinition> definitions, List<ToolDefinitionParser.Result> rejected) {

        public Loaded {
            definitions = List.copyOf(definitions);
            rejected = List.copyOf(rejected);
        }

        /** The definitions that are enabled. */
        public List<ToolDefinition> enabled() {
            return definitions.stream().filter(ToolDefinition::enabled).toList();
        }
    }

    public File directory() {
        return new File(dataFolder, DIRECTORY);
    }

    /**
     * Creates the directory on first run, and installs bundled default definitions this server has
     * never had (see the class docs for the full contract).
     *
     * @param legacyMobDisarmer {@code config.yml}'s {@code tools.mob-disarmer} section, user values
     *                          intact, if upgrading from the previous layout; {@code null} on a server
     *                          that never saw that layout.
     */
    public void install(@Nullable ConfigurationSection legacyMobDisarmer) throws IOException {
        File directory = directory();
        // An existing directory means first-run setup already happened, so the Mob Disarmer is
        // never copied or migrated again and a deleted file stays deleted.
        if (directory.isDirectory()) {
            if (legacyMobDisarmer != null) {
                // The legacy section is only reported, not migrated: the file in the directory may
                // already hold the server's own edits.
                warning.accept("config.yml still has a tools.mob-disarmer section, which is no longer read; "
                        + "the Mob Disarmer is defined in " + DIRECTORY + "/" + MOB_DISARMER_FILE + ".");
            }
            installNewDefaults(directory);
            return;
        }
        // Must precede installNewDefaults, which needs the directory to exist and assumes the Mob
        // Disarmer file is already in place.
        installMobDisarmer(directory, legacyMobDisarmer);
        installNewDefaults(directory);
    }

    /**
     * Installs every bundled default named in {@link #bundledDefaults} that this server has not
     * installed before. "Installed" means recorded in the {@link #INSTALLED_FILE} marker, not "a file
     * with that name exists now": deleting a default must stick across restarts. A file already
     * sitting where a new default would land is kept, not overwritten, and marked installed.
     */
    private void installNewDefaults(File directory) throws IOException {
        File record = new File(directory, INSTALLED_FILE);
        LinkedHashSet<String> installed = new LinkedHashSet<>();
        // Blank lines and lines starting with # are skipped, so the header written below never
        // reads back as a file name.
        if (record.isFile()) {
            Files.readAllLines(record.toPath(), StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .forEach(installed::add);
        } else {
            // No marker yet: the Mob Disarmer definition is installed already and must not be
            // treated as new.
            installed.add(MOB_DISARMER_FILE);
        }

        // A missing marker is always written, even with nothing new to install, so the Mob
        // Disarmer entry is persisted from the first run on.
        boolean changed = !record.isFile();
        for (String name : bundledDefaults) {
            if (installed.contains(name)) {
                continue;
            }
            File target = new File(directory, name);
            // An existing file at the target is left untouched but still marked installed below,
            // so a user's own file is neither overwritten nor replaced later.
            if (!target.exists()) {
                try (InputStream in = resources.apply(DIRECTORY + "/" + name)) {
                    if (in == null) {
                        warning.accept("tools/" + name + " is missing from the plugin jar; not installed.");
                        // A default missing from the jar is not marked installed, so it is tried
                        // again on the next start.
                        continue;
                    }
                    Files.copy(in, target.toPath());
                }
                info.accept("Created tools/" + name + ", a new default tool definition.");
            }
            installed.add(name);
            changed = true;
        }
        if (changed) {
            List<String> lines = new ArrayList<>();
            lines.add("# Default tool definitions Allium has installed once. A default listed here is not");
            lines.add("# installed again, so deleting its file removes the tool for good.");
            lines.addAll(installed);
            // The whole set is rewritten each time; LinkedHashSet keeps first-seen order and drops
            // duplicate names.
            Files.write(record.toPath(), lines, StandardCharsets.UTF_8);
        }
    }

    private void installMobDisarmer(File directory, @Nullable ConfigurationSection legacyMobDisarmer)
            throws IOException {
        // mkdirs returns false when the directory already exists, so only a directory that is
        // still absent counts as failure.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("could not create " + directory);
        }
        File mobDisarmer = new File(directory, MOB_DISARMER_FILE);
        if (legacyMobDisarmer == null) {
            try (InputStream in = bundledMobDisarmer.get()) {
                // Files.copy refuses an existing target; this is reached only when the directory
                // was just created, so none exists yet.
                Files.copy(Objects.requireNonNull(in, MOB_DISARMER_RESOURCE + " is missing from the plugin jar"),
                        mobDisarmer.toPath());
            }
            info.accept("Created " + DIRECTORY + "/" + MOB_DISARMER_FILE + " with the default Mob Disarmer.");
            return;
        }
        // Migration: the bundled definition supplies documentation, structure and defaults; every
        // migrated value from config.yml overrides it.
        LegacyMobDisarmerConfig.Migration migration =
                LegacyMobDisarmerConfig.migrate(toMap(legacyMobDisarmer));
        // Reads the bundled resource a second time through the supplier; the earlier stream is not
        // reused.
        YamlConfiguration migrated = migrate(migration, bundledMobDisarmer);
        migrated.save(mobDisarmer);
        info.accept("Moved " + migration.values().size() + " Mob Disarmer setting(s) from config.yml's "
                + "tools.mob-disarmer to " + DIRECTORY + "/" + MOB_DISARMER_FILE
                + "; config.yml's section is no longer read.");
        // Unmapped legacy keys are reported but do not stop the migration; the migrated file is
        // already saved.
        if (!migration.unmapped().isEmpty()) {
            warning.accept("config.yml's tools.mob-disarmer settings " + migration.unmapped()
                    + " have no place in " + DIRECTORY + "/" + MOB_DISARMER_FILE + " and were not moved.");
        }
    }

    /** Bundled defaults with the server's values applied; migrated keys the bundled file doesn't declare are added. */
    static YamlConfiguration migrate(LegacyMobDisarmerConfig.Migration migration,
                                     Supplier<InputStream> bundledMobDisarmer) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = bundledMobDisarmer.get()) {
            yaml.load(new InputStreamReader(
                    Objects.requireNonNull(in, MOB_DISARMER_RESOURCE + " is missing from the plugin jar"),
                    StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IOException("the bundled " + DIRECTORY + "/" + MOB_DISARMER_FILE + " is not valid YAML", e);
        }
        for (Map.Entry<String, Object> entry : migration.values().entrySet()) {
            // Nested maps become real sections so they save as YAML mappings, e.g. a value {a: 1}
            // under key x is written as x: then a: 1.
            if (entry.getValue() instanceof Map<?, ?> map) {
                yaml.createSection(entry.getKey(), map);
            } else {
                // Overrides the bundled value at that path; keys the bundled file lacks are added.
                yaml.set(entry.getKey(), entry.getValue());
            }
        }
        return yaml;
    }

    /**
     * Loads every {@code .yml} in the directory. Files are read in name order, so the result does
     * not depend on the filesystem. Later files lose ownership conflicts to earlier ones.
     *
     * @param behaviors           the behavior catalog.
     * @param existingItemOwner   the id of the tool already owning an appearance, or empty if none does.
     */
    public Loaded load(Map<String, ToolBehaviorType<?>> behaviors, ToolEnvironment environment,
                       Function<ProviderKey, Optional<String>> existingItemOwner) {
        // Only names ending in .yml count, so the .defaults marker and .yaml files are never
        // loaded.
        File[] files = directory().listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles returns null when the directory is missing or unreadable; that loads nothing
        // rather than failing.
        List<File> sorted = files == null ? List.of()
                : Arrays.stream(files).sorted(Comparator.comparing(File::getName)).toList();

        List<ToolDefinition> definitions = new ArrayList<>();
        List<ToolDefinitionParser.Result> rejected = new ArrayList<>();
        Map<String, String> idFiles = new HashMap<>();
        Map<ProviderKey, String> claimed = new HashMap<>();
        for (File file : sorted) {
            String name = DIRECTORY + "/" + file.getName();
            ToolDefinitionParser.Result result = parseFile(name, file, behaviors, environment);
            if (!result.valid()) {
                rejected.add(result);
                continue;
            }
            ToolDefinition definition = result.definition();

            List<String> conflicts = new ArrayList<>();
            String otherFile = idFiles.get(definition.id());
            if (otherFile != null) {
                conflicts.add("id: " + definition.id() + " is already defined by " + otherFile);
            }
            // Disabled definitions claim no appearances, so they never conflict with or block
            // another tool's appearance.
            if (definition.enabled()) {
                for (ProviderKey key : definition.boundAppearances()) {
                    String owner = claimed.get(key);
                    if (owner != null) {
                        conflicts.add("appearance: " + key + " already belongs to " + owner
                                + " (" + idFiles.get(owner) + ")");
                        // One report per appearance: an appearance already claimed in this load is
                        // not checked against existing owners as well.
                        continue;
                    }
                    existingItemOwner.apply(key)
                            .filter(other -> !other.equals(definition.id()))
                            .ifPresent(other -> conflicts.add("appearance: " + key + " already belongs to " + other));
                }
            }
            // Any conflict rejects the whole file, so it registers neither its id nor its
            // appearances and cannot block later files.
            if (!conflicts.isEmpty()) {
                rejected.add(ToolDefinitionParser.Result.rejected(name, conflicts));
                continue;
            }
            // Recorded only after acceptance: first valid file in name order wins both ids and
            // appearances.
            idFiles.put(definition.id(), name);
            if (definition.enabled()) {
                definition.boundAppearances().forEach(appearance -> claimed.put(appearance, definition.id()));
            }
            definitions.add(definition);
        }
        return new Loaded(definitions, rejected);
    }

    static ToolDefinitionParser.Result parseFile(String name, File file,
                                                 Map<String, ToolBehaviorType<?>> behaviors, ToolEnvironment environment) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException e) {
            return ToolDefinitionParser.Result.rejected(name,
                    List.of("(file): could not be read (" + e.getMessage() + ")"));
        } catch (InvalidConfigurationException e) {
            return ToolDefinitionParser.Result.rejected(name,
                    List.of("(file): is not valid YAML: " + firstLines(e.getMessage())));
        }
        return ToolDefinitionParser.parse(name, toMap(yaml), behaviors, environment);
    }

    /** Copy of a section as the plain maps and lists the parser expects. */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Top-level keys only; nested sections are handled recursively by plain.
        for (String key : section.getKeys(false)) {
            out.put(key, plain(section.get(key)));
        }
        return out;
    }

    @Nullable
    private static Object plain(@Nullable Object value) {
        if (value instanceof ConfigurationSection nested) {
            return toMap(nested);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(element -> out.add(plain(element)));
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Map keys are stringified so non-string YAML keys such as 1 become "1" for the
            // parser.
            map.forEach((k, v) -> out.put(String.valueOf(k), plain(v)));
            return out;
        }
        return value;
    }

    private static String firstLines(@Nullable String message) {
        if (message == null) {
            return "unknown problem";
        }
        String[] lines = message.strip().split("\\R");
        // At most three lines of the parser message, whitespace collapsed, to keep the report on
        // one line.
        return String.join(" ", Arrays.copyOf(lines, Math.min(3, lines.length))).replaceAll("\\s+", " ");
    }
}
