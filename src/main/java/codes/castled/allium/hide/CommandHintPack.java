package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;
import codes.castled.allium.pack.PackMerger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Puts hide.yml's unknown-command hint into the delivered resource pack, as the client's own text
 * for an unknown or incomplete command, so players see the server's hint where the client would
 * show its stock message.
 */
public final class CommandHintPack {
    /** The client's translation key for the unknown-command line under the chat input. */
    static final String KEY = "command.unknown.command";
    /**
     * The hint is written only into these language files; other client languages keep their stock
     * text.
     */
    static final List<String> LANGUAGE_FILES = List.of("assets/minecraft/lang/en_us.json");
    /** The separate hint pack earlier versions exported into a mixer directory. */
    static final String LEGACY_HINT_PACK = "allium-command-hint.zip";

    private CommandHintPack() {
    }

    /**
     * The hint the pack should carry: empty when hiding is off or no hint is set. It reads hide.yml
     * itself (the bundled one while the data folder has none) because it also runs during onLoad,
     * before the hide module exists.
     */
    public static String configured(PluginStart plugin) throws IOException, InvalidConfigurationException {
        Path file = plugin.getDataFolder().toPath().resolve("hide.yml");
        String text;
        // Once the data folder has its own hide.yml, it replaces the bundled copy entirely.
        if (Files.exists(file)) {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } else {
            try (InputStream in = plugin.getResource("hide.yml")) {
                if (in == null) {
                    // A jar without a bundled hide.yml means no hint, not an error.
                    return "";
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        HideSettings settings = HideSettings.read(config, Map.of());
        // The trim means a whitespace-only hint becomes empty, which merge then treats as no hint.
        return settings.enabled() ? settings.hint().trim() : "";
    }

    /** The pack with the hint set; the same array when there is no hint to add. */
    public static byte[] merge(byte[] packZip, String hint) throws IOException {
        // A blank hint returns the input unchanged, so callers can pass configured()'s empty
        // result straight through.
        if (hint == null || hint.isBlank()) {
            return packZip;
        }
        return PackMerger.setTranslations(packZip, LANGUAGE_FILES, KEY, hint);
    }

    /**
     * Removes the hint pack an earlier version exported into {@code mixerDir}. This also runs from
     * onLoad, before the plug-in's own logger exists, so it logs through getLogger().
     */
    public static void cleanup(PluginStart plugin, Path mixerDir) throws IOException {
        // deleteIfExists returns false when the file is absent, so the message is logged only on
        // an actual removal and later starts stay quiet.
        if (Files.deleteIfExists(mixerDir.resolve(LEGACY_HINT_PACK))) {
            plugin.getLogger().info("Removed the old command hint pack from " + mixerDir + ".");
        }
    }
}
