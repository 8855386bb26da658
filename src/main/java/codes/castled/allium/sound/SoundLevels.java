package codes.castled.allium.sound;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** Resolves the volume and pitch a sound is played at. */
public final class SoundLevels {
    /** Lowest accepted pitch. */
    public static final double MIN_PITCH = 0.5;
    /** Highest accepted pitch. */
    public static final double MAX_PITCH = 2.0;

    private SoundLevels() {}

    /** Configured default sound values. */
    public record Defaults(double volume, double pitch, double messageFallbackVolume) {
        /** Validates the volume, pitch and fallback volume. */
        public Defaults {
            if (!validVolume(volume)) {
                throw new IllegalArgumentException(
                        "sounds.defaults.volume must be a finite number of 0 or more, not " + volume);
            }
            if (!validPitch(pitch)) {
                throw new IllegalArgumentException(
                        "sounds.defaults.pitch must be from " + MIN_PITCH + " to " + MAX_PITCH + ", not " + pitch);
            }
            // The fallback volume is capped at 1, while the default volume only has to be finite
            // and at least 0.
            if (!Double.isFinite(messageFallbackVolume) || messageFallbackVolume < 0
                    || messageFallbackVolume > 1) {
                throw new IllegalArgumentException(
                        "sounds.messages.fallback-volume must be from 0 to 1, not " + messageFallbackVolume);
            }
        }

        /** Full volume, normal pitch and full fallback volume. */
        public static final Defaults STANDARD = new Defaults(1, 1, 1);
    }

    /** A resolved volume and pitch, ready to play. */
    public record Level(float volume, float pitch) {}

    /** Returns the level for a message sound, or empty when it is silent. */
    public static Optional<Level> message(@Nullable Double volume, @Nullable Double pitch, Defaults defaults) {
        // A factor of 1 plays message sounds at the chosen volume without scaling.
        return level(1, volume, pitch, defaults);
    }

    /**
     * Scales the sound by the recipient's own volume, which must be from 0 to 1.
     *
     * <p>Returns empty when the resulting volume is silent.</p>
     */
    public static Optional<Level> notification(
            double recipientVolume,
            @Nullable Double volume,
            @Nullable Double pitch,
            Defaults defaults) {
        // NaN fails isFinite, so it is rejected here and never reaches the multiplication.
        if (!Double.isFinite(recipientVolume) || recipientVolume < 0 || recipientVolume > 1) {
            throw new IllegalArgumentException(
                    "recipient volume must be from 0 to 1, not " + recipientVolume);
        }
        return level(recipientVolume, volume, pitch, defaults);
    }

    /** Multiplies the factor by the given volume, falling back to the defaults for invalid values. */
    private static Optional<Level> level(
            double factor,
            @Nullable Double volume,
            @Nullable Double pitch,
            Defaults defaults) {
        // An invalid volume falls back to the default without an error; use problem to report it.
        // For example, volume -2 with a default of 0.8 plays at 0.8.
        double base = volume != null && validVolume(volume) ? volume : defaults.volume();
        double effective = factor * base;
        // A zero volume, or a zero recipient factor, means silence, so no sound is returned.
        if (effective <= 0) return Optional.empty();
        double pitchValue = pitch != null && validPitch(pitch) ? pitch : defaults.pitch();
        // Values are narrowed to float only after validation, which keeps the pitch within 0.5 to
        // 2.0.
        return Optional.of(new Level((float) effective, (float) pitchValue));
    }

    /** Returns why either value is unsupported, or null when both are usable. */
    public static @Nullable String problem(@Nullable Double volume, @Nullable Double pitch) {
        if (volume != null && !validVolume(volume)) {
            return "volume " + volume + " is not a finite number of 0 or more";
        }
        if (pitch != null && !validPitch(pitch)) {
            return "pitch " + pitch + " is not from " + MIN_PITCH + " to " + MAX_PITCH;
        }
        return null;
    }

    static boolean validVolume(double volume) {
        return Double.isFinite(volume) && volume >= 0;
    }

    static boolean validPitch(double pitch) {
        return Double.isFinite(pitch) && pitch >= MIN_PITCH && pitch <= MAX_PITCH;
    }
}
