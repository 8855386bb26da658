package codes.castled.allium.preference;

import java.util.Locale;
import java.util.Optional;

/**
 * The preference columns and their contracts.
 *
 * <p>Each is a nullable column, so it records a deliberate setting rather than
 * the current default. The message sound volume is a pair: one value for the
 * setting and one the off toggle remembers so on can come back where it was.</p>
 */
public enum PreferenceKey {
    /**
     * Declaration order is the iteration order of every EnumMap of keys, putting the booleans
     * ahead of the volumes; reordering changes that order.
     */
    SOCIAL_SPY("social-spy", "social_spy", Kind.BOOLEAN),
    ACCEPT_MESSAGES("accept-messages", "accept_messages", Kind.BOOLEAN),
    ACCEPT_PAYMENTS("accept-payments", "accept_payments", Kind.BOOLEAN),
    ACCEPT_TELEPORT_REQUESTS("accept-teleport-requests", "accept_teleport_requests", Kind.BOOLEAN),
    /** Whether a player is asked to confirm payments. */
    PAY_CONFIRM("pay-confirm", "pay_confirm", Kind.BOOLEAN),
    /** Whether a player's teleport requests are accepted automatically. */
    TP_AUTO("tp-auto", "tp_auto", Kind.BOOLEAN),
    /**
     * The column names are spliced into SQL by the repository, so they must match the table schema
     * exactly.
     */
    MESSAGE_SOUND_VOLUME("message-sound-volume", "message_sound_volume", Kind.VOLUME),
    /** The loudness the sound toggle remembered. */
    MESSAGE_SOUND_RESTORE("message-sound-restore", "message_sound_restore", Kind.VOLUME);

    /** What type of value a key holds. */
    public enum Kind {
        BOOLEAN, VOLUME
    }

    private final String configName;
    private final String column;
    private final Kind kind;

    PreferenceKey(String configName, String column, Kind kind) {
        this.configName = configName;
        this.column = column;
        this.kind = kind;
    }

    /** The name used in commands and configuration. */
    public String configName() {
        return this.configName;
    }

    public String column() {
        return this.column;
    }

    public Kind kind() {
        return this.kind;
    }

    /** Resolves a configuration name, tolerant of case and underscore habit. */
    public static Optional<PreferenceKey> fromName(String raw) {
        // Null and blank input normalize to the empty string, which matches no key. For example
        // "Social_Spy" becomes "social-spy".
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (PreferenceKey key : values()) {
            if (key.configName.equals(normalized)) {
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }

    /**
     * Coerces a value to the key's type, rejecting anything else loudly. Null
     * passes through unchanged.
     */
    public Object validate(Object value) {
        if (value == null) {
            return null;
        }
        return switch (this.kind) {
            case BOOLEAN -> {
                if (value instanceof Boolean) {
                    yield value;
                }
                throw new IllegalArgumentException(this.configName + " is true or false");
            }
            case VOLUME -> {
                // Any Number is accepted and widened to a Double, so an Integer 1 is stored as
                // 1.0.
                if (value instanceof Number number) {
                    double v = number.doubleValue();
                    // Reject non-finite or out-of-range volumes before they can be stored.
                    if (!Double.isFinite(v) || v < 0D || v > 1D) {
                        throw new IllegalArgumentException(this.configName
                                + " must be a finite number from 0 to 1, not " + v);
                    }
                    yield v;
                }
                throw new IllegalArgumentException(this.configName + " is a number from 0 to 1");
            }
        };
    }
}
