package codes.castled.allium.kit;

import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and saves kit definitions: {@code kits/*.yml} in the data folder,
 * one kit per file.
 *
 * <p><b>Definition file contract</b>:
 * <ul>
 *   <li>{@code name} is optional and defaults to the filename stem; it must
 *       match {@code ^[a-z0-9_-]{1,32}$} (enforced through {@link KitNames}).
 *       A file whose stem is not itself a valid kit name is rejected.</li>
 *   <li>{@code enabled} defaults to {@code true}.</li>
 *   <li>{@code cooldown-seconds} defaults to 0 and must be an integer in
 *       {@code 0..MAX_COOLDOWN_SECONDS} (one year).</li>
 *   <li>{@code one-time} defaults to {@code false}.</li>
 *   <li>{@code cost} is a non-negative decimal text amount, default
 *       {@code "0.00"} ({@link KitDefinition#ZERO_COST}). Legacy numeric YAML
 *       ({@code 0}, {@code 25.5}) still loads with a deprecation warning
 *       naming the quoted replacement; negatives, more than two fractional
 *       digits, or unparseable text reject the file.</li>
 *   <li>{@code items} is required: a non-empty list of raw item-spec strings
 *       ({@code "diamond_sword --amount 1"}) of at most
 *       {@link KitDefinition#MAX_ITEMS} entries. Each spec must parse, and
 *       {@code --overflow} flags are rejected.</li>
 * </ul>
 *
 * <p><b>Bundled defaults.</b> A {@code starter.yml} kit ships inside the
 * plugin jar and is copied into {@code kits/} on first enable, tracked in the
 * {@link #INSTALLED_FILE} ledger: listing a default there means its file has
 * been installed once and an absent file then means the operator deleted the
 * kit, so deletion is permanent.
 *
 * <p><b>Loading.</b> The directory is enumerated non-recursively in
 * lexicographic filename order; same-name kits are a name collision resolved
 * in that order, first wins. Invalid files are skipped with structured
 * diagnostics and never block the valid ones.
 */
public final class KitDefinitionLoader {

    public static final String DIRECTORY = "kits";
    public static final String INSTALLED_FILE = ".defaults";
    public static final String STARTER_FILE = "starter.yml";

    /** Resource paths (under {@code kits/}) installed on first enable. */
    public static final List<String> BUNDLED_DEFAULTS = List.of(STARTER_FILE);

    private static final Set<String> KNOWN_KEYS = Set.of(
        "name", "enabled", "cooldown-seconds", "one-time", "cost", "items");

    /** A file that failed validation, with human-readable diagnostics. */
    public record Rejected(String file, List<String> diagnostics) {
        public Rejected {
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Result of a directory load: the valid kits by name and the rejected
     * files.
     */
    public record Loaded(Map<String, KitDefinition> definitions, List<Rejected> rejected) {
        public Loaded {
            definitions = Map.copyOf(definitions);
            rejected = List.copyOf(rejected);
        }
    }

    private final File dataFolder;
    private final Function<String, InputStream> resources;
    private final Consumer<String> info;
    private final Consumer<String> warning;

    public KitDefinitionLoader(
        File dataFolder,
        Function<String, InputStream> resources,
        Consumer<String> info,
        Consumer<String> warning
    ) {
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.resources = Objects.requireNonNull(resources, "resources");
        this.info = Objects.requireNonNull(info, "info");
        this.warning = Objects.requireNonNull(warning, "warning");
    }

    public File directory() {
        return new File(dataFolder, DIRECTORY);
    }

    /**
     * Resolves a kit name to its file path inside the kits directory.
     *
     * <p>The name is validated with {@link KitNames#validate} and the resulting
     * path re-normalized against the directory so a name can never escape it.
     * The returned path may not exist; callers check {@link #exists}.
     */
    public File safeKitFile(String rawName) {
        String valid = KitNames.validate(rawName);
        Path dirPath = directory().toPath().toAbsolutePath().normalize();
        Path resolved = dirPath.resolve(valid + ".yml").normalize();
        // A valid name should always resolve to a direct child, so this is a second guard that
        // does not depend on the name pattern alone.
        if (!dirPath.equals(resolved.getParent())) {
            throw new IllegalArgumentException("Kit path escapes kits directory: " + rawName);
        }
        return resolved.toFile();
    }

    /** True when a definition file with this kit name exists on disk. */
    public boolean exists(String rawName) {
        return safeKitFile(rawName).exists();
    }

    /**
     * Installs any bundled default kit that has never been installed.
     *
     * <p>A default is installed (its file created) exactly once; once listed in
     * the {@link #INSTALLED_FILE} ledger its file is never re-created, so
     * deleting it sticks. Safe to call on every enable.
     */
    public void installDefaults() throws IOException {
        File dir = directory();
        // Rechecking isDirectory after a failed mkdirs tolerates a concurrent creation of the same
        // directory.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("could not create " + dir);
        }

        File record = new File(dir, INSTALLED_FILE);
        LinkedHashSet<String> installed = new LinkedHashSet<>();
        if (record.isFile()) {
            Files.readAllLines(record.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .forEach(installed::add);
        }
        // A missing ledger is always written, even when no default is installed, so later enables
        // see that the first-install pass already ran.
        boolean changed = !record.isFile();
        for (String name : BUNDLED_DEFAULTS) {
            if (installed.contains(name)) {
                continue; // already installed once; honour any operator deletion
            }
            File target = new File(dir, name);
            // An existing file of the same name is kept untouched but still recorded as installed,
            // so operator edits made before the ledger existed survive.
            if (!target.exists()) {
                try (InputStream in = resources.apply(DIRECTORY + "/" + name)) {
                    if (in == null) {
                        warning.accept("kits/" + name + " is missing from the plugin jar; not installed.");
                        // A missing resource is not added to the ledger, so installation is
                        // retried on the next enable.
                        continue;
                    }
                    Files.copy(in, target.toPath());
                }
                info.accept("Created kits/" + name + ", a default kit definition.");
            }
            installed.add(name);
            changed = true;
        }
        if (changed) {
            List<String> lines = new ArrayList<>();
            lines.add("# Default kit definitions Allium has installed once. A default listed here is not");
            lines.add("# installed again, so deleting its file removes the kit for good.");
            lines.addAll(installed);
            // The ledger is rewritten from the set, so comment lines read from it are dropped and
            // replaced by the two header lines.
            Files.write(record.toPath(), lines, StandardCharsets.UTF_8);
        }
    }

    /**
     * Loads every {@code *.yml} directly inside the kits directory, returning
     * the valid definitions and structured diagnostics for the rest.
     *
     * <p>Non-recursive by construction (the directory listing is flat and only
     * picks files directly in {@code kits/}). Files are read in lexicographic
     * filename order; the first definition claiming a name wins and later
     * same-name files are rejected as collisions.
     *
     * @param parser for parse-validating every item spec (bad items reject the file)
     */
    public Loaded load(ItemSpecParser parser) {
        File dir = directory();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        // listFiles returns null when the directory is absent or unreadable; both cases give an
        // empty result with no diagnostics.
        if (files == null || files.length == 0) {
            return new Loaded(Map.of(), List.of());
        }
        Path dirPath = dir.toPath().toAbsolutePath().normalize();
        Arrays.sort(files, Comparator.comparing(File::getName)); // deterministic collision winner

        Map<String, KitDefinition> valid = new LinkedHashMap<>();
        List<Rejected> rejected = new ArrayList<>();
        for (File file : files) {
            String fileName = DIRECTORY + "/" + file.getName();
            List<String> diagnostics = new ArrayList<>();

            Path normalizedFile = file.toPath().toAbsolutePath().normalize();
            // Defends against a listed entry that normalizes outside the directory, such as a
            // symlink-style name; such files are rejected, not parsed.
            if (!dirPath.equals(normalizedFile.getParent())) {
                rejected.add(new Rejected(fileName, List.of("path: kit file must reside directly inside kits/")));
                continue;
            }

            KitDefinition def = parseFile(file, fileName, parser, diagnostics);
            // A non-null definition with diagnostics still counts as rejected, although parseFile
            // currently returns null whenever diagnostics exist.
            if (def == null || !diagnostics.isEmpty()) {
                rejected.add(new Rejected(fileName, diagnostics));
                continue;
            }
            KitDefinition existing = valid.get(def.name());
            if (existing != null) {
                rejected.add(new Rejected(fileName, List.of(
                    "name: kit '" + def.name() + "' is already defined in " + existing.sourceFile()
                )));
                continue;
            }
            valid.put(def.name(), def);
        }
        return new Loaded(valid, rejected);
    }

    /**
     * Writes a fully-specified kit definition file into the kits directory,
     * creating the directory if needed.
     *
     * <p>This is the write-side counterpart to {@link #load}. The file is
     * written as YAML with the keys {@code name}, {@code enabled}, {@code
     * cooldown-seconds}, {@code one-time}, {@code cost} and {@code items}.
     *
     * @throws IOException if the kits directory or file cannot be written
     */
    public void save(KitDefinition definition) throws IOException {
        File dir = directory();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("could not create " + dir);
        }
        // safeKitFile re-validates the name and pins the path inside the dir.
        File file = safeKitFile(definition.name());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", definition.name());
        yaml.set("enabled", definition.enabled());
        yaml.set("cooldown-seconds", definition.cooldownSeconds());
        yaml.set("one-time", definition.oneTime());
        yaml.set("cost", definition.cost());
        yaml.set("items", definition.items());
        yaml.save(file);
    }

    /**
     * Deletes a kit's definition file from the kits directory.
     *
     * <p>Only the file is removed; a reload picks up the drop. Returns
     * {@code true} if a file existed and was deleted.
     *
     * @throws IOException if the file exists but cannot be deleted
     * @throws IllegalArgumentException if the name fails validation (escapes the dir)
     */
    public boolean delete(String kitName) throws IOException {
        File file = safeKitFile(kitName);
        if (!file.isFile()) {
            return false;
        }
        Files.delete(file.toPath());
        return true;
    }

    private KitDefinition parseFile(File file, String fileName, ItemSpecParser parser, List<String> diagnostics) {
        // The filter guarantees the ".yml" suffix, so the substring never goes out of range;
        // "starter.yml" yields "starter".
        String fallbackStem = file.getName().substring(0, file.getName().length() - ".yml".length());
        // Checked even when a name key is present, so a file with an invalid stem is rejected
        // whatever name it declares.
        if (!KitNames.isValid(fallbackStem)) {
            diagnostics.add("file: kit filename stem '" + fallbackStem + "' must match ^[a-z0-9_-]{1,32}$");
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            diagnostics.add("yaml: " + e.getMessage());
            return null;
        }

        // Unknown top-level keys reject the file, which catches misspelled settings instead of
        // silently using defaults.
        for (String key : yaml.getKeys(false)) {
            if (!KNOWN_KEYS.contains(key)) {
                diagnostics.add(key + ": unknown kit setting");
            }
        }

        // name — optional, defaults to the filename stem.
        Object rawName = yaml.contains("name") ? yaml.get("name") : fallbackStem;
        String name = null;
        if (rawName instanceof String nameStr) {
            try {
                name = KitNames.validate(nameStr);
            } catch (IllegalArgumentException e) {
                diagnostics.add("name: " + e.getMessage());
            }
        } else {
            diagnostics.add("name: must be a string matching ^[a-z0-9_-]{1,32}$");
        }

        // enabled — optional, default true.
        boolean enabled = true;
        if (yaml.contains("enabled")) {
            Object rawEnabled = yaml.get("enabled");
            if (rawEnabled instanceof Boolean b) {
                enabled = b;
            } else {
                diagnostics.add("enabled: must be true or false");
            }
        }

        // cooldown-seconds — optional, default 0, bounded.
        long cooldownSeconds = 0L;
        if (yaml.contains("cooldown-seconds")) {
            Object rawCooldown = yaml.get("cooldown-seconds");
            // YAML may yield Integer, Long or Double; 30.0 is accepted as 30, but 30.5, NaN and
            // infinities fail the integral check.
            if (rawCooldown instanceof Number n
                && Double.isFinite(n.doubleValue())
                && n.doubleValue() == n.longValue()
                && n.longValue() >= 0
                && n.longValue() <= KitDefinition.MAX_COOLDOWN_SECONDS) {
                cooldownSeconds = n.longValue();
            } else {
                diagnostics.add(
                    "cooldown-seconds: must be an integer between 0 and " + KitDefinition.MAX_COOLDOWN_SECONDS
                );
            }
        }

        // one-time — optional, default false.
        boolean oneTime = false;
        if (yaml.contains("one-time")) {
            Object rawOneTime = yaml.get("one-time");
            if (rawOneTime instanceof Boolean b) {
                oneTime = b;
            } else {
                diagnostics.add("one-time: must be true or false");
            }
        }

        // cost — optional, default 0.00. The canonical form is quoted decimal
        // text; legacy numeric YAML still loads with a deprecation warning.
        String cost = KitDefinition.ZERO_COST;
        if (yaml.contains("cost")) {
            Object rawCost = yaml.get("cost");
            if (rawCost instanceof String costStr) {
                try {
                    cost = KitDefinition.normalizeCost(costStr);
                } catch (IllegalArgumentException e) {
                    diagnostics.add("cost: " + e.getMessage());
                }
            } else if (rawCost instanceof Number n) {
                if (!Double.isFinite(n.doubleValue()) || n.doubleValue() < 0) {
                    diagnostics.add("cost: must be non-negative decimal text (e.g. '0.00')");
                } else {
                    // Integral numbers keep their exact text; a double goes through its shortest
                    // decimal form, so 25.5 becomes "25.5" and then "25.50", and 1.005 fails the
                    // two-digit rule instead of being rounded.
                    String numericText = (rawCost instanceof Integer || rawCost instanceof Long)
                        ? n.toString()
                        : BigDecimal.valueOf(n.doubleValue()).stripTrailingZeros().toPlainString();
                    try {
                        cost = KitDefinition.normalizeCost(numericText);
                        // The warning is emitted only after normalization succeeds, so it names
                        // the exact quoted value to write instead.
                        warning.accept(fileName + ": numeric cost (" + rawCost
                            + ") is deprecated; quote cost as decimal text '" + cost
                            + "' per the S14 economy rule.");
                    } catch (IllegalArgumentException e) {
                        diagnostics.add("cost: " + e.getMessage());
                    }
                }
            } else {
                diagnostics.add("cost: must be decimal text (e.g. '0.00')");
            }
        }

        // items — required. Each entry must parse as an item spec and must not
        // carry an --overflow flag; the trimmed spec text is kept as written.
        List<String> items = new ArrayList<>();
        Object rawItems = yaml.get("items");
        // A missing items key gives null and is reported by the same message as an empty list.
        if (!(rawItems instanceof List<?> list) || list.isEmpty()) {
            diagnostics.add("items: must be a non-empty list of item spec strings");
        } else if (list.size() > KitDefinition.MAX_ITEMS) {
            diagnostics.add("items: must have at most " + KitDefinition.MAX_ITEMS + " entries");
        } else {
            for (int i = 0; i < list.size(); i++) {
                Object entry = list.get(i);
                // Blank strings are rejected here so the parser only ever sees non-blank, trimmed
                // text.
                if (!(entry instanceof String specText) || specText.isBlank()) {
                    diagnostics.add("items[" + i + "]: must be a non-empty item spec string");
                    continue;
                }
                try {
                    GiveSpec parsed = parser.parse(specText.trim());
                    if (parsed.overflow().isPresent()) {
                        diagnostics.add("items[" + i + "]: --overflow flag is not allowed in kit item definitions");
                    } else {
                        items.add(specText.trim());
                    }
                } catch (ItemSpecException e) {
                    diagnostics.add("items[" + i + "]: " + e.getMessage());
                }
            }
        }

        // Every error is collected before returning, so one rejection lists all problems in the
        // file at once.
        if (!diagnostics.isEmpty() || name == null) {
            return null;
        }
        // The kits/-prefixed file name becomes sourceFile, which collision messages quote.
        return new KitDefinition(name, enabled, cooldownSeconds, oneTime, cost, items, fileName);
    }
}
