package codes.castled.allium.lang;

import codes.castled.allium.importer.LegacyTidy;
import codes.castled.allium.message.LanguageEntry;
import codes.castled.allium.message.MessageSoundSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.ToolDefinitionLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the file {@link LegacyLangImport} reads into a plan, and the plan into a file.
 * <p>
 * {@link #plan} does not overwrite a message that was edited in the target locale file: only messages
 * that are absent or still match a shipped or built-in default are {@linkplain Status#WRITE written}.
 */
public final class LegacyLangImporter {

    public static final String SOURCE = "lang.yml";

    public enum Status {
        /** Will be written: absent in this locale, or left at a default. */
        WRITE,
        /** Already what the legacy file says. */
        SAME,
        /** Edited here, so not ours to overwrite. */
        KEPT
    }

    public record Item(LegacyLangImport.Entry entry, Status status) { }

    public record Plan(File source, File target, List<Item> items, LegacyLangImport.Report report) {
        /**
         * The item list is copied so count() works on a fixed list.
         */
        public Plan { items = List.copyOf(items); }

        public long count(Status status) {
            return items.stream().filter(item -> item.status() == status).count();
        }
    }

    private LegacyLangImporter() {}

    /**
     * Record equality compares text, sound, volume and pitch together. A changed sound alone is
     * enough to make a status differ.
     */
    static record Stored(String text, @Nullable String sound, @Nullable Double volume, @Nullable Double pitch) {

        static Stored of(LegacyLangImport.Entry entry) {
            return new Stored(entry.text(), entry.sound(), entry.volume(), entry.pitch());
        }

        static @Nullable Stored at(@Nullable ConfigurationSection yaml, String key) {
            // A key that is missing, or whose value LanguageEntry cannot read, counts as absent
            // and so gets WRITE.
            if (yaml == null || !yaml.contains(key)) return null;
            LanguageEntry entry = LanguageEntry.read(yaml.get(key));
            if (entry == null) return null;
            MessageSoundSpec sound = entry.sound();
            return new Stored(entry.text(), sound == null ? null : sound.soundId(),
                    sound == null ? null : sound.volume(), sound == null ? null : sound.pitch());
        }
    }

    /**
     * Read the legacy file and decide what to write. The current locale file and the shipped one for the
     * same locale are both compared against, together with the built-in defaults.
     */
    public static Plan plan(File dataFolder, String locale,
                            java.util.function.Function<String, InputStream> shippedResource)
            throws IOException, InvalidConfigurationException {

        java.io.File source = LegacyTidy.source(dataFolder.toPath(), SOURCE).toFile();
        File target = new File(dataFolder, "lang/" + locale + ".yml");

        YamlConfiguration legacy = new YamlConfiguration();
        legacy.load(source);

        // A missing target is read as empty, so every converted entry counts as absent.
        YamlConfiguration existing = target.exists() ? YamlConfiguration.loadConfiguration(target) : new YamlConfiguration();

        YamlConfiguration shipped = new YamlConfiguration();
        // A null resource leaves shipped empty. Then only absence or a built-in default lead to
        // WRITE.
        try (InputStream in = shippedResource.apply("lang/" + locale + ".yml")) {
            if (in != null) shipped.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        // Keys that Messages does not know return null, and convert notes them and skips them.
        LegacyLangImport.Report report = LegacyLangImport.convert(ToolDefinitionLoader.toMap(legacy), key -> {
            Messages message = Messages.fromKey(key);
            return message == null ? null : message.getDefault();
        });

        List<Item> items = new ArrayList<>();
        for (LegacyLangImport.Entry entry : report.entries()) {
            Stored wanted = Stored.of(entry);
            Stored current = Stored.at(existing, entry.key());

            Status status;
            // SAME is decided first, so a message already matching is never rewritten.
            if (wanted.equals(current)) status = Status.SAME;
            else if (current == null || current.equals(Stored.at(shipped, entry.key())) || isBuiltIn(entry.key(), current)) {
                // Absent, the shipped text, or the built-in default: none of these were edited.
                status = Status.WRITE;
            } else {
                // Anything else differs from every known default and is left as it is.
                status = Status.KEPT;
            }
            items.add(new Item(entry, status));
        }
        return new Plan(source, target, items, report);
    }

    /**
     * True when {@code stored} has no sound and its text is the recode's built-in default for {@code key}.
     */
    private static boolean isBuiltIn(String key, Stored stored) {
        Messages message = Messages.fromKey(key);
        return message != null && stored.sound() == null && stored.text().equals(message.getDefault());
    }

    /**
     * Write the plan. An existing target file is copied to a timestamped backup first; the backup file
     * is returned.
     */
    public static File apply(Plan plan) throws IOException {
        java.io.File target = plan.target();
        // The name has second resolution. A second apply within the same second targets the same
        // backup name, and Files.copy without REPLACE_EXISTING then fails.
        java.io.File backup = new java.io.File(target.getParentFile(),
                target.getName() + ".before-import-" + LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // The backup path is returned even when no target existed and nothing was copied.
        if (target.exists()) Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);

        // The target is loaded after the backup, so the backup holds the file as it was before
        // this write.
        YamlConfiguration yaml = target.exists() ? YamlConfiguration.loadConfiguration(target) : new YamlConfiguration();
        for (Item item : plan.items()) {
            if (item.status() != Status.WRITE) continue;
            LegacyLangImport.Entry entry = item.entry();

            // Each message is stored as a list of lines, with the sound as a trailing [sound] line.
            yaml.set(entry.key(), null);
            java.util.ArrayList<String> lines = new java.util.ArrayList<>(
                    Arrays.asList(entry.text().split("\\n", -1)));
            if (entry.sound() != null) {
                // minecraft: is the default namespace, so it is left out of the written id.
                String sound = entry.sound().startsWith("minecraft:") ? entry.sound().substring("minecraft:".length()) : entry.sound();
                String directive = "[sound] " + sound;
                if (entry.pitch() != null || entry.volume() != null) {
                    // "default" holds the pitch slot when only a volume is known, so the volume
                    // stays in the third position.
                    directive += " " + (entry.pitch() == null ? "default" : entry.pitch());
                }
                if (entry.volume() != null) directive += " " + entry.volume();
                lines.add(directive);
            }
            yaml.set(entry.key(), lines);
        }
        // Creates the lang folder when the target is a new file.
        target.getParentFile().mkdirs();
        yaml.save(target);
        return backup;
    }
}
