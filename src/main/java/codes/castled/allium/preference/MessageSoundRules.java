package codes.castled.allium.preference;

import java.util.OptionalDouble;
import java.util.regex.Pattern;

/**
 * The rules behind the message sound volume. It is one value spread across two
 * columns: the setting itself, and the loudness to return to from an on/off
 * command.
 */
public final class MessageSoundRules {

    private MessageSoundRules() {
    }

    /** Why a toggle made the change it did, so feedback can say so. */
    public enum Outcome {
        MUTED, RESTORED, FALLBACK, FALLBACK_SILENT
    }

    /** A toggle's decision and the loudness it leaves the player at. */
    public record Toggle(PreferenceChange change, double volume, Outcome outcome) {
        /** Whether the player still hears nothing after the toggle. */
        public boolean stillMuted() {
            return this.outcome == Outcome.FALLBACK_SILENT;
        }
    }

    /** Changing the loudness. Zero mutes, and remembers what was muted for later. */
    public static PreferenceChange setVolume(StoredPreferences stored, double volume) {
        // The cast holds because validate yields a Double for any Number; a non-number or a value
        // outside 0 to 1 throws here before any change is built.
        double v = (Double) PreferenceKey.MESSAGE_SOUND_VOLUME.validate(volume);
        if (v > 0) {
            return PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, v)
                    .andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
        }
        PreferenceChange change = PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, 0D);
        // Zero through the command is a mute the player means to undo.
        Double previous = stored.messageSoundVolume();
        // An override already at zero, or no override at all, leaves the remembered loudness as it
        // was, so muting twice never loses the earlier level.
        return previous != null && previous > 0 ? change.andSet(PreferenceKey.MESSAGE_SOUND_RESTORE, previous) : change;
    }

    /**
     * The on/off toggle. Off hears nothing. On comes back at the remembered
     * loudness, otherwise the configured default.
     *
     * @param defaults the fallback when nothing was ever muted
     */
    public static Toggle toggle(StoredPreferences stored, PreferenceDefaults defaults) {
        // The effective value, not the stored override, decides on or off, so a player inheriting
        // a nonzero default is muted by the first toggle.
        double current = stored.effective(defaults).messageSoundVolume();
        if (current > 0) {
            PreferenceChange change = PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, 0D);
            // Only an explicit override may replace the remembered loudness. An
            // inherited default is temporary state and must not make it disappear.
            Double override = stored.messageSoundVolume();
            change = override != null && override > 0
                    ? change.andSet(PreferenceKey.MESSAGE_SOUND_RESTORE, override)
                    : change.andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
            return new Toggle(change, 0D, Outcome.MUTED);
        }
        // Reached only when the effective loudness is zero; a remembered loudness wins over the
        // default.
        Double restore = stored.messageSoundRestore();
        if (restore != null && restore > 0) {
            return new Toggle(PreferenceChange.set(PreferenceKey.MESSAGE_SOUND_VOLUME, restore)
                    .andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE), restore, Outcome.RESTORED);
        }
        // With nothing remembered, both columns go back to null so the configured default answers
        // from now on, and later config changes reach this player.
        PreferenceChange change = PreferenceChange.unset(PreferenceKey.MESSAGE_SOUND_VOLUME)
                .andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
        // A default of zero leaves the player silent even after switching on, which
        // FALLBACK_SILENT lets feedback report.
        return new Toggle(change, defaults.messageSoundVolume(), defaults.messageSoundVolume() > 0
                ? Outcome.FALLBACK : Outcome.FALLBACK_SILENT);
    }

    /**
     * Reads a typed volume, accepting only plain decimals from 0 to 1.
     * {@link Double#parseDouble} alone also accepts infinity, hexadecimal and
     * suffixes, so the shape is checked first and no exception path is needed.
     */
    public static OptionalDouble parseVolume(String raw) {
        if (raw == null) {
            return OptionalDouble.empty();
        }
        String trimmed = raw.trim();
        if (!PLAIN_DECIMAL.matcher(trimmed).matches()) {
            return OptionalDouble.empty();
        }
        // The pattern allows at most nine digits on each side, so parsing never throws and the
        // result is always finite; the range check rejects values like 2 or 1.5.
        double value = Double.parseDouble(trimmed);
        return Double.isFinite(value) && value >= 0D && value <= 1D
                ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    private static final Pattern PLAIN_DECIMAL =
            Pattern.compile("(?:\\d{1,9}(?:\\.\\d{1,9})?|\\.\\d{1,9})");

    /** Clears the volume override and the remembered loudness with it. */
    public static PreferenceChange reset() {
        return PreferenceChange.unset(PreferenceKey.MESSAGE_SOUND_VOLUME)
                .andUnset(PreferenceKey.MESSAGE_SOUND_RESTORE);
    }
}
