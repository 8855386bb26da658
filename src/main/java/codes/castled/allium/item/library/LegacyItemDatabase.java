/*
 * Loads the item alias table from a YAML file in the plugin data folder and builds an immutable
 * lookup of alias to item value. If the file is missing, it is first seeded from a gzip-compressed
 * bundled copy. load reads the bundled defaults, then runs upgradeNumericDefaults and
 * upgradeAliasDefaults; each pass that changes anything rewrites the file atomically through
 * replace, after a one-time backup. Bundled sections are merged first and the file's sections
 * second, so user entries win. The constructor derives a sorted completion set and per-material
 * lists of plain aliases from that map. lookup, shortNames and complete answer queries from that
 * state, passing values through adapt so renamed materials resolve on the running server.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.PluginStart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LegacyItemDatabase {
    /**
     * Size cap of 8 MiB, applied to the on-disk file and to every bundled resource read through
     * bounded.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Symmetric pairs: each name maps to its counterpart, so adapt can go either way and pick
     * whichever name the server's Material enum recognises.
     */
    private static final Map<String, String> RENAMED = Map.of(
            "GRASS", "SHORT_GRASS",
            "SHORT_GRASS", "GRASS",
            "SCUTE", "TURTLE_SCUTE",
            "TURTLE_SCUTE", "SCUTE",
            "CHAIN", "IRON_CHAIN",
            "IRON_CHAIN", "CHAIN");

    /**
     * Lower-cased alias or numeric ID mapped to the raw item value as loaded; values are only
     * adapted when read.
     */
    private final Map<String, String> values;
    /**
     * Sorted tab-completion names: non-numeric aliases that resolve to a usable item, plus the
     * lower-cased name of every item material.
     */
    private final NavigableSet<String> completions;
    /**
     * Per material, the sorted aliases whose value is a bare material name with no extra data and
     * whose key is not itself a material name.
     */
    private final Map<Material, List<String>> plainAliases;

    /**
     * Example: alias "stonesword" with value "stone_sword" goes into completions and into
     * plainAliases under STONE_SWORD. The key "1:0" is skipped as numeric. A value such as
     * "stone_sword;x" still counts for completions, but not for plainAliases, because the split
     * yields two parts.
     */
    public LegacyItemDatabase(Map<String, String> aliases) {
        values = Map.copyOf(aliases);
        TreeSet<String> names = new TreeSet<>();
        EnumMap<Material, TreeSet<String>> byMaterial = new EnumMap<>(Material.class);
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            // Only the text before the first ';' or space names the material; the rest is item
            // data.
            String[] parts = adapt(entry.getValue()).split("[; ]", 2);
            Material material = Material.matchMaterial(parts[0]);
            // Unresolvable values, air, non-item materials and numeric IDs are left out of both
            // completions and the index.
            if (material == null || !material.isItem() || material.isAir() || numeric(entry.getKey())) continue;
            names.add(entry.getKey());
            // Aliases that are themselves material names are skipped, so shortNames does not list
            // a real name twice.
            if (parts.length == 1 && Material.matchMaterial(entry.getKey()) == null) {
                byMaterial.computeIfAbsent(material, ignored -> new TreeSet<>()).add(entry.getKey());
            }
        }
        // Every real item name is completable even if no alias points to it.
        for (Material material : Material.values()) if (material.isItem() && !material.isAir()) {
            names.add(material.name().toLowerCase(Locale.ROOT));
        }
        completions = Collections.unmodifiableNavigableSet(names);
        EnumMap<Material, List<String>> index = new EnumMap<>(Material.class);
        // Each TreeSet is copied to an immutable list that keeps its sorted order.
        byMaterial.forEach((material, aliasesForMaterial) ->
                index.put(material, List.copyOf(aliasesForMaterial)));
        plainAliases = Map.copyOf(index);
    }

    /**
     * Order matters here. The bundled text is read first because it seeds a missing file and
     * supplies defaults for both upgrade passes. The file's bytes are captured before any rewrite,
     * so the alias-sync backup holds the file as it was found.
     */
    public static LegacyItemDatabase load(PluginStart plugin) throws IOException, InvalidConfigurationException {
        Path file = plugin.getDataFolder().toPath().resolve("itemdb.yml");
        String bundled;
        try (InputStream resource = plugin.getResource("itemdb.yml.gz")) {
            if (resource == null) throw new IOException("Missing itemdb.yml.gz");
            try (GZIPInputStream gzip = new GZIPInputStream(resource)) {
                bundled = new String(bounded(gzip), StandardCharsets.UTF_8);
            }
        }
        // First run: write the bundled text so there is an editable copy.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            replace(file, bundled);
        }
        // Checked before reading, so an oversized file is rejected without being loaded into
        // memory.
        if (Files.size(file) > MAX_BYTES) throw new IOException("Item database too large");
        byte[] asRead = Files.readAllBytes(file);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());

        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString(bundled);
        YamlConfiguration previous = new YamlConfiguration();
        // Unlike the alias history below, this resource is required, and its absence fails the
        // whole load.
        try (InputStream resource = plugin.getResource("itemdb-legacy-ids-v1.yml")) {
            if (resource == null) throw new IOException("Missing original numeric defaults");
            previous.loadFromString(new String(bounded(resource), StandardCharsets.UTF_8));
        }
        if (upgradeNumericDefaults(yaml, defaults, previous)) {
            Path backup = file.resolveSibling("itemdb.yml.before-legacy-id-fix");
            // Only the first backup is kept; later upgrades do not overwrite it.
            if (!Files.exists(backup)) Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            replace(file, yaml.saveToString());
            plugin.getLogger().info("Updated Essentials legacy item IDs; custom mappings retained, "
                    + "original saved as " + backup.getFileName());
        }

        // Aliases still holding a previously bundled value are moved to the current bundled value;
        // the file as read is backed up once before it is rewritten.
        YamlConfiguration earlier = new YamlConfiguration();
        try (InputStream resource = plugin.getResource("itemdb-previous-aliases.yml")) {
            // A missing history leaves earlier empty, which makes upgradeAliasDefaults return 0.
            if (resource != null) earlier.loadFromString(new String(bounded(resource), StandardCharsets.UTF_8));
        }
        int upgraded = upgradeAliasDefaults(yaml, defaults, earlier);
        if (upgraded > 0) {
            Path backup = file.resolveSibling("itemdb.yml.before-alias-sync");
            if (!Files.exists(backup)) Files.write(backup, asRead);
            replace(file, yaml.saveToString());
            plugin.getLogger().info("Updated " + upgraded + " item aliases to the bundled values"
                    + " (synced with EssentialsX); your own aliases and changes were kept,"
                    + " the previous file saved as " + backup.getFileName());
        }
        // Defaults are put first and the file second, so any key in the file overrides the bundled
        // one; within each source, legacy-ids go after aliases and win for a shared key.
        HashMap<String, String> aliases = new HashMap<>();
        for (String group : List.of("aliases", "legacy-ids")) aliases.putAll(section(defaults, group));
        for (String group : List.of("aliases", "legacy-ids")) aliases.putAll(section(yaml, group));
        // Caps the merged map so a huge file cannot inflate the in-memory index.
        if (aliases.size() > 100_000) throw new IOException("Too many item aliases");
        return new LegacyItemDatabase(aliases);
    }

    /**
     * Two passes. First, an entry whose value still equals what the old bundled table shipped, but
     * differs from the current bundled value, is replaced. Example: old has key k -> X, the file
     * still says X and defaults say Y, so the file becomes Y; had the user changed it to Z, it
     * stays Z. Second, any bundled key absent from the file is added. Returns whether either pass
     * changed anything.
     */
    static boolean upgradeNumericDefaults(YamlConfiguration yaml, YamlConfiguration defaults,
                                          YamlConfiguration previous) throws IOException {
        Map<String, String> current = section(yaml, "legacy-ids");
        Map<String, String> correct = section(defaults, "legacy-ids");
        Map<String, String> old = section(previous, "legacy-ids");
        boolean changed = false;
        for (Map.Entry<String, String> entry : old.entrySet()) {
            String key = entry.getKey();
            if (Objects.equals(current.get(key), entry.getValue()) && !Objects.equals(current.get(key), correct.get(key))) {
                yaml.set("legacy-ids." + key, correct.get(key));
                changed = true;
            }
        }
        for (Map.Entry<String, String> entry : correct.entrySet()) {
            if (!yaml.contains("legacy-ids." + entry.getKey())) {
                yaml.set("legacy-ids." + entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns how many entries were rewritten. Keys are lower-cased to match the bundled and
     * history maps, but set writes back under the file's own key spelling. Non-string values,
     * aliases missing from the bundled table and aliases already current are skipped.
     */
    static int upgradeAliasDefaults(YamlConfiguration yaml, YamlConfiguration defaults,
                                    YamlConfiguration earlier) throws IOException {
        ConfigurationSection aliases = yaml.getConfigurationSection("aliases");
        ConfigurationSection history = earlier.getConfigurationSection("aliases");
        if (aliases == null || history == null) return 0;
        Map<String, String> bundled = section(defaults, "aliases");
        int changed = 0;
        for (String key : aliases.getKeys(false)) {
            String alias = key.toLowerCase(Locale.ROOT);
            Object current = aliases.get(key);
            String now = bundled.get(alias);
            if (!(current instanceof String value) || now == null || now.equals(value)) continue;
            // Only replace values that a previous bundled version shipped (compared case-insensitively),
            // so user edits are kept.
            List<String> before = history.getStringList(alias);
            if (before.stream().anyMatch(old -> old.equalsIgnoreCase(value))) {
                aliases.set(key, now);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Lower-cases keys so lookups are case-insensitive. A missing section yields an empty map. Any
     * non-string value, or one longer than 4096 characters, fails the whole load.
     */
    private static Map<String, String> section(YamlConfiguration yaml, String group) throws IOException {
        HashMap<String, String> values = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(group);
        if (section == null) return values;
        for (String name : section.getKeys(false)) {
            Object value = section.get(name);
            if (!(value instanceof String text) || text.length() > 4096) throw new IOException("Invalid item alias: " + name);
            values.put(name.toLowerCase(Locale.ROOT), text);
        }
        return values;
    }

    /**
     * Reads one byte past the cap, so an input of exactly MAX_BYTES passes while a longer one is
     * detected without reading it all.
     */
    private static byte[] bounded(InputStream stream) throws IOException {
        byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
        if (bytes.length > MAX_BYTES) throw new IOException("Item database too large");
        return bytes;
    }

    /**
     * Writes to a temp file in the same directory, then atomically moves it over the target so the
     * file is never seen half-written. POSIX permissions are carried over where the file system
     * supports them. The finally block removes the temp file if the move did not happen; after a
     * move it no longer exists.
     */
    private static void replace(Path file, String text) throws IOException {
        Path temp = Files.createTempFile(file.getParent(), ".itemdb-", ".tmp");
        try {
            Files.writeString(temp, text);
            if (Files.exists(file)) {
                try {
                    Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(file));
                } catch (UnsupportedOperationException ignored) {
                }
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Matches digits with an optional colon and digits, e.g. "12" or "12:3".
     */
    private static boolean numeric(String id) {
        return id.matches("[0-9]+(?::[0-9]+)?");
    }

    /**
     * Returns null for anything the server already knows as a material, so callers use the
     * material itself. Unknown aliases also return null, through adapt(null). A numeric ID falls
     * back between forms: "5" also tries "5:0", and "5:0" also tries "5".
     */
    public String lookup(String reference) {
        String id = reference.toLowerCase(Locale.ROOT);
        // Namespaced keys that are not numeric IDs, and real material names, are not aliases.
        if (id.contains(":") && !numeric(id)) return null;
        if (Material.matchMaterial(reference) != null) return null;
        String value = values.get(id);
        if (value == null && numeric(id)) {
            value = id.contains(":") && id.endsWith(":0")
                    ? values.get(id.substring(0, id.length() - 2))
                    : values.get(id + ":0");
        }
        return adapt(value);
    }

    // Swaps an item name renamed between versions (grass/short_grass, scute/turtle_scute,
    // chain/iron_chain) for the one the running server knows, keeping the rest of the value.
    static String adapt(String value) {
        if (value == null) return null;
        // Scans to the first ';' or space, the same boundary the constructor splits on.
        int end = 0;
        while (end < value.length() && value.charAt(end) != ';' && value.charAt(end) != ' ') end++;
        String head = value.substring(0, end);
        String other = RENAMED.get(head.toUpperCase(Locale.ROOT));
        // Swaps only when the stored name is unknown here and its counterpart is known. Example:
        // "grass;x" becomes "SHORT_GRASS;x" on a server that only has SHORT_GRASS.
        if (other != null && Material.matchMaterial(head) == null && Material.matchMaterial(other) != null) {
            return other + value.substring(end);
        }
        return value;
    }

    /**
     * The material's namespaced key comes first, then its plain aliases in sorted order; the
     * LinkedHashSet drops a duplicate while keeping that order.
     */
    public List<String> shortNames(Material material) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add(material.getKey().getKey());
        names.addAll(plainAliases.getOrDefault(material, List.of()));
        return List.copyOf(names);
    }

    /**
     * All extra names from allium are scanned by prefix. The sorted completions set is walked from
     * the prefix onward and stops at the first non-match or once 64 names are gathered. The merged
     * result is sorted and capped at 64.
     */
    public List<String> complete(String prefix, Collection<String> allium) {
        TreeSet<String> out = new TreeSet<>();
        for (String name : allium) if (name.startsWith(prefix)) out.add(name);
        for (String name : completions.tailSet(prefix, true)) {
            if (!name.startsWith(prefix) || out.size() >= 64) break;
            out.add(name);
        }
        return out.stream().limit(64).toList();
    }
}
