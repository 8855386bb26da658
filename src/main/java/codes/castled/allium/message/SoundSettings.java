/*
 * Reads three sound defaults from a configuration section and checks each against its own range,
 * using 1.0 whenever the section is null, the path is absent or the value fails its check.
 * Failures are reported through the caller's warning consumer rather than logged here.
 */
package codes.castled.allium.message;

import codes.castled.allium.sound.SoundLevels;

import java.util.function.Consumer;
import java.util.function.DoublePredicate;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/** Reads &amp; validates sound defaults from config, substituting "full" for unusable values. */
public final class SoundSettings {
    private SoundSettings() {}

    /** Reads default volume, pitch and message fallback volume; invalid values fall back to 1.0 with a warning. */
    public static SoundLevels.Defaults read(@Nullable ConfigurationSection root, Consumer<String> warn) {
        double volume = value(root, "sounds.defaults.volume", v -> Double.isFinite(v) && v >= 0, "a finite number of 0 or more", warn);
        double pitch = value(root, "sounds.defaults.pitch", v -> Double.isFinite(v) && v >= 0.5 && v <= 2, "from 0.5 to 2.0", warn);
        double fallback = value(root, "sounds.messages.fallback-volume", v -> Double.isFinite(v) && v >= 0 && v <= 1, "from 0 to 1", warn);
        return new SoundLevels.Defaults(volume, pitch, fallback);
    }

    private static double value(@Nullable ConfigurationSection root, String path, DoublePredicate valid, String rule,
                                Consumer<String> warn) {
        if (root == null || !root.contains(path)) return 1.0;
        // A non-numeric value reads as NaN, which fails every predicate since each requires a
        // finite number, so it is warned about and replaced with 1.0.
        double value = root.getDouble(path, Double.NaN);
        if (!valid.test(value)) {
            warn.accept(path + " must be " + rule + " (found '" + root.get(path) + "'); using 1.0.");
            return 1.0;
        }
        return value;
    }
}
