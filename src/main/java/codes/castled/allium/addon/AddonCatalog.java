/*
 * Holds a fixed list of optional addons, resolves user-supplied names to them, and derives release
 * download URLs and config lookups from them. A static token map, filled once at class load from
 * every entry's key, display name and aliases (all lowercased), backs find, which configKey and
 * isEnabledInConfig build on. releaseVersion yields a bare version string that downloadUrl turns
 * into a v-prefixed tag path plus jar file name. The two config checks read the same
 * addons.enabled paths but default oppositely when nothing is set.
 */
package codes.castled.allium.addon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * First-party Allium addon jars downloadable from release assets.
 */
public final class AddonCatalog {

    public static final String DEFAULT_RELEASE_BASE_URL =
            "https://downloads.example/releases/download";

    /**
     * Metadata for one optional addon.
     *
     * @param key          stable key used in config
     * @param displayName  plugin name / jar name fragment
     * @param description  short description
     * @param aliases      alternate keys (e.g. {@code harvest} for crops)
     */
    public record Entry(String key, String displayName, String description, List<String> aliases) {
        /**
         * Expects a version without a leading v, which downloadUrl strips first; for Crops and
         * "1.2.0" this gives "Addon-Crops-1.2.0.jar".
         */
        public String jarFileName(String version) {
            return "Addon-" + displayName + "-" + version + ".jar";
        }
    }

    private static final List<Entry> OFFICIAL = List.of(
            new Entry("crops", "Crops", "Custom crops, fertilizers, sprinklers, kitchen & pies", List.of("harvest")),
            new Entry("curios", "Curios", "Trading cards, relics equipment, morphs & hover frames", List.of("tradingcards", "relics")),
            new Entry("ores", "Ores", "CraftEngine custom ore generation & /pregen", List.of()),
            new Entry("partylocator", "PartyLocator", "Parties & 1.21.6+ locator bar integration", List.of("party-locator", "party")),
            new Entry("spawnercraft", "SpawnerCraft", "Mob head drops, spawner changers & recipe guides", List.of())
    );

    /**
     * A key and display name that lowercase alike, such as "crops" and "Crops", simply map to the
     * same entry; a token shared by two entries would keep the later one.
     */
    private static final Map<String, Entry> BY_TOKEN = new LinkedHashMap<>();

    static {
        for (Entry e : OFFICIAL) {
            BY_TOKEN.put(e.key().toLowerCase(Locale.ROOT), e);
            BY_TOKEN.put(e.displayName().toLowerCase(Locale.ROOT), e);
            for (String alias : e.aliases()) {
                BY_TOKEN.put(alias.toLowerCase(Locale.ROOT), e);
            }
        }
    }

    private AddonCatalog() {
    }

    public static List<Entry> official() {
        return OFFICIAL;
    }

    /**
     * Trims and lowercases before lookup, so " Harvest " finds the crops entry; null, blank or
     * unknown input gives empty.
     */
    public static Optional<Entry> find(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(BY_TOKEN.get(raw.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * Config key used under {@code addons.enabled.<key>}.
     */
    public static String configKey(String name) {
        // Known names collapse to the canonical key, e.g. "party" becomes "partylocator"; unknown
        // names fall back to their own trimmed lowercase form. The fallback is computed eagerly,
        // so name must not be null.
        return find(name).map(Entry::key).orElse(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Resolves the release tag version (without leading {@code v}), preferring an explicit
     * config override, then the running plugin version with any {@code -suffix} removed.
     */
    public static String releaseVersion(@Nullable String pluginVersion, @Nullable String configuredOverride) {
        // An override wins outright and keeps any suffix, with only one leading v removed:
        // "v2.0.0-beta" becomes "2.0.0-beta".
        if (configuredOverride != null && !configuredOverride.isBlank()) {
            String trimmed = configuredOverride.trim();
            return trimmed.startsWith("v") || trimmed.startsWith("V") ? trimmed.substring(1) : trimmed;
        }
        if (pluginVersion != null && !pluginVersion.isBlank()) {
            String clean = pluginVersion.trim();
            // The suffix is cut before the v is stripped, so "v1.4.2-dev" becomes "1.4.2"; dash >
            // 0 leaves a leading dash in place.
            int dash = clean.indexOf('-');
            if (dash > 0) {
                clean = clean.substring(0, dash);
            }
            if (clean.startsWith("v") || clean.startsWith("V")) {
                clean = clean.substring(1);
            }
            // A version that is only "v" empties out here and falls back to "1.0.0".
            return clean.isEmpty() ? "1.0.0" : clean;
        }
        return "1.0.0";
    }

    public static String downloadUrl(@Nullable String baseUrl, String version, Entry entry) {
        String base = baseUrl == null || baseUrl.isBlank()
                ? DEFAULT_RELEASE_BASE_URL
                : baseUrl.trim();
        // Removes every trailing slash so the joined URL never has a double slash.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // The tag always carries a v and the file name never does, so "1.2.0" and "v1.2.0" both
        // give ".../v1.2.0/Addon-Crops-1.2.0.jar".
        String tag = version.startsWith("v") || version.startsWith("V") ? version : "v" + version;
        String cleanVersion = version.startsWith("v") || version.startsWith("V")
                ? version.substring(1)
                : version;
        return base + "/" + tag + "/" + entry.jarFileName(cleanVersion);
    }

    /**
     * Whether an addon plugin should enable. When {@code addons.enabled.<key>} is unset, enables by default.
     */
    public static boolean isEnabledInConfig(@Nullable FileConfiguration config, String pluginName) {
        // Missing config or name counts as enabled.
        if (config == null || pluginName == null || pluginName.isBlank()) {
            return true;
        }
        String key = configKey(pluginName);
        String direct = "addons.enabled." + key;
        // Paths are tried in order: canonical key, then the matched entry's aliases, then the raw
        // name; the first one set decides.
        if (config.isSet(direct)) {
            return config.getBoolean(direct, true);
        }
        Optional<Entry> entry = find(pluginName);
        if (entry.isPresent()) {
            for (String alias : entry.get().aliases()) {
                String aliasPath = "addons.enabled." + alias;
                if (config.isSet(aliasPath)) {
                    return config.getBoolean(aliasPath, true);
                }
            }
        }
        // The raw path keeps the caller's case, catching unknown names whose configured path
        // differs from configKey's lowercase form.
        String rawPath = "addons.enabled." + pluginName.trim();
        if (config.isSet(rawPath)) {
            return config.getBoolean(rawPath, true);
        }
        return true;
    }

    /**
     * Whether the addon is explicitly enabled in config; false when unset.
     */
    public static boolean isExplicitlyEnabled(@Nullable FileConfiguration config, Entry entry) {
        if (config == null) {
            return false;
        }
        // Only the key and aliases are checked, with no raw-name fallback, and every unset path
        // yields false.
        String direct = "addons.enabled." + entry.key();
        if (config.isSet(direct)) {
            return config.getBoolean(direct, false);
        }
        for (String alias : entry.aliases()) {
            String aliasPath = "addons.enabled." + alias;
            if (config.isSet(aliasPath)) {
                return config.getBoolean(aliasPath, false);
            }
        }
        return false;
    }
}
