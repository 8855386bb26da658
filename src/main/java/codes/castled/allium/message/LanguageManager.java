/*
 * Keeps parsed YAML locale files from the plugin's lang folder and answers text, action-bar and
 * sound lookups from them. load() reads the locale named in settings.locale, loading en_US first
 * so it can serve as the second lookup tier, then back-fills each Messages key missing from the
 * loaded files and saves them. Lookups try the active locale, then en_US, then, for text and bar,
 * the caller's default text parsed as an entry. reload() clears the cache and repeats load();
 * setActiveLocale() loads a locale on first use.
 */
package codes.castled.allium.message;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ResourceSyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/** Resolves message keys to localized text; loads YAML from disk. */
public final class LanguageManager {

    public static final String DEFAULT_LOCALE = "en_US";
    private static final String LANG_DIR = "lang";

    private final PluginStart plugin;
    private final ResourceSyncManager syncManager;
    /**
     * Maps a locale code to its parsed file; after load() it holds en_US plus the configured
     * locale.
     */
    private final Map<String, FileConfiguration> loadedLocales = new HashMap<>();
    /**
     * Set by load() or setActiveLocale(); before load() no file is cached, so lookups fall through
     * to the caller's default text.
     */
    private String activeLocale;

    public LanguageManager(PluginStart plugin, ResourceSyncManager syncManager) {
        this.plugin = plugin;
        this.syncManager = syncManager;
    }

    public void load() {
        activeLocale = plugin.getConfig().getString("settings.locale", DEFAULT_LOCALE);

        loadLocale(DEFAULT_LOCALE);
        if (!DEFAULT_LOCALE.equals(activeLocale)) {
            loadLocale(activeLocale);
        }
        syncAllMissingKeys();
    }

    /**
     * A missing file is first extracted from the plugin jar, and generated only when the jar has
     * none; syncResource runs before parsing so the cached copy reads the file as it stands
     * afterwards.
     */
    private void loadLocale(String locale) {
        String resourcePath = LANG_DIR + "/" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), resourcePath);

        if (!file.exists()) {
            if (plugin.getResource(resourcePath) != null) {
                plugin.saveResource(resourcePath, false);
            } else {
                plugin.logger().warning("Locale file not bundled: " + resourcePath + ". Generating from defaults.");
                generateLocaleFile(file);
            }
        }

        syncManager.syncResource(resourcePath);
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        loadedLocales.put(locale, config);
        plugin.logger().info("Loaded locale: " + locale);
    }

    /**
     * Copies the bundled en_US file under the new locale's name, and writes every Messages default
     * itself only when that resource is absent or the copy fails.
     */
    private void generateLocaleFile(File file) {
        file.getParentFile().mkdirs();
        try (InputStream bundled = plugin.getResource(LANG_DIR + "/" + DEFAULT_LOCALE + ".yml")) {
            if (bundled != null) {
                Files.copy(bundled, file.toPath());
                return;
            }
        } catch (IOException ex) {
            plugin.logger().warning("Could not copy the default locale for " + file.getName() + "; generating it from defaults.");
        }
        YamlConfiguration config = new YamlConfiguration();
        for (Messages msg : Messages.values()) {
            // PREFIX is stored as a plain string and every other key as a one-item list, which
            // LanguageEntry.read parses line by line.
            config.set(msg.getKey(), msg == Messages.PREFIX ? msg.getDefault() : List.of(msg.getDefault()));
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.logger().severe("Failed to generate locale file: " + file.getName());
        }
    }

    /**
     * For each loaded file, adds any Messages key it lacks in the same shapes used at generation
     * and saves only files that changed, so keys already present are left as they are.
     */
    private void syncAllMissingKeys() {
        for (Map.Entry<String, FileConfiguration> entry : loadedLocales.entrySet()) {
            String locale = entry.getKey();
            FileConfiguration config = entry.getValue();
            File file = new File(plugin.getDataFolder(), LANG_DIR + "/" + locale + ".yml");

            boolean dirty = false;
            for (Messages msg : Messages.values()) {
                if (!config.contains(msg.getKey())) {
                    config.set(msg.getKey(), msg == Messages.PREFIX ? msg.getDefault() : List.of(msg.getDefault()));
                    dirty = true;
                    plugin.logger().debug("Inserted missing key '" + msg.getKey() + "' into " + locale);
                }
            }

            if (dirty) {
                try {
                    config.save(file);
                } catch (IOException e) {
                    plugin.logger().severe("Failed to save synced locale: " + locale);
                }
            }
        }
    }

    public String get(Messages message) {
        return get(message.getKey(), message.getDefault());
    }

    /**
     * Returns the text of the first entry found: active locale, then en_US, then defaultText read
     * as a single string. A key present with empty text still wins, e.g. a bar-only entry returns
     * "", and if no tier applies a default of "[actionbar] Saved" also gives ""; a null
     * defaultText yields null.
     */
    public String get(String key, String defaultText) {
        LanguageEntry entry = readEntry(loadedLocales.get(activeLocale), key);
        if (entry != null) return entry.text();
        entry = readEntry(loadedLocales.get(DEFAULT_LOCALE), key);
        if (entry != null) return entry.text();
        LanguageEntry fallbackEntry = defaultText == null ? null : LanguageEntry.read(defaultText);
        return fallbackEntry == null ? defaultText : fallbackEntry.text();
    }

    /** Returns the localized action-bar text, or null when the entry defines none. */
    public @Nullable String getActionBar(Messages message) { return getActionBar(message.getKey(), message.getDefault()); }
    public @Nullable String getActionBar(String key) { return getActionBar(key, null); }
    /**
     * Same tiers as get(); the first locale holding the key decides, so an active-locale entry
     * without a bar hides an en_US bar.
     */
    public @Nullable String getActionBar(String key, @Nullable String defaultText) {
        LanguageEntry entry = readEntry(loadedLocales.get(activeLocale), key);
        if (entry != null) return entry.actionBar();
        entry = readEntry(loadedLocales.get(DEFAULT_LOCALE), key);
        if (entry != null) return entry.actionBar();
        LanguageEntry fallbackEntry = defaultText == null ? null : LanguageEntry.read(defaultText);
        return fallbackEntry == null ? null : fallbackEntry.actionBar();
    }

    /** Resolves active locale first; then falls back to en_US message/sound entries. */
    public @Nullable MessageSoundSpec getSound(Messages message) {
        return getSound(message.getKey());
    }

    /**
     * The active entry decides only when it declares a sound, even one set to off, or is itself
     * en_US; otherwise en_US supplies the sound, and when en_US lacks the key the active entry's
     * undeclared sound, which is then null, is returned. Unlike text, there is no default-text
     * tier.
     */
    public @Nullable MessageSoundSpec getSound(String key) {
        LanguageEntry active = readEntry(loadedLocales.get(activeLocale), key);
        if (active != null && (active.soundDeclared() || DEFAULT_LOCALE.equals(activeLocale))) return active.sound();
        LanguageEntry fallback = readEntry(loadedLocales.get(DEFAULT_LOCALE), key);
        return fallback != null ? fallback.sound() : active == null ? null : active.sound();
    }

    /**
     * Only values LanguageEntry accepts count, so a section lacking text, actionbar and sound
     * reads as absent.
     */
    public boolean hasKey(String key) {
        return readEntry(loadedLocales.get(activeLocale), key) != null
                || readEntry(loadedLocales.get(DEFAULT_LOCALE), key) != null;
    }

    private static @Nullable LanguageEntry readEntry(@Nullable FileConfiguration config, String key) {
        return config == null ? null : LanguageEntry.read(config.get(key));
    }

    public String getRaw(Messages message) {
        return get(message);
    }

    public String getActiveLocale() {
        return activeLocale;
    }

    /**
     * A locale loaded here joins the cache but is not back-filled with missing keys.
     */
    public void setActiveLocale(String locale) {
        if (!loadedLocales.containsKey(locale)) {
            loadLocale(locale);
        }
        this.activeLocale = locale;
    }

    /**
     * Clearing first makes load() re-read every file, and drops locales added only through
     * setActiveLocale unless they are the configured one.
     */
    public void reload() {
        loadedLocales.clear();
        load();
    }

    public boolean isLocaleLoaded(String locale) {
        return loadedLocales.containsKey(locale);
    }
}
