/*
 * Builds an immutable set of preference edits: set or unset starts a change with one validated
 * key, and andSet or andUnset return a new change with one more key, leaving the receiver
 * untouched. A key given twice keeps its last value. PreferenceRepository later writes each entry,
 * turning an empty Optional into NULL.
 */
package codes.castled.allium.preference;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * A change to stored preference values. A key set to {@link Optional#empty()}
 * falls back to the configured default.
 */
public final class PreferenceChange {
    /**
     * EnumMap order follows PreferenceKey declaration, so iteration and describe list the boolean
     * keys before the two volume keys.
     */
    private final Map<PreferenceKey, Optional<Object>> entries;

    private PreferenceChange(Map<PreferenceKey, Optional<Object>> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    /** Stores one value, validated. */
    public static PreferenceChange set(PreferenceKey key, Object value) {
        // set needs a non-null value, since Optional.of and Map.of reject null; andSet instead
        // turns a null value into an unset entry.
        return new PreferenceChange(new EnumMap<>(Map.of(key, Optional.of(key.validate(value)))));
    }

    /** Clears a value back to default. */
    public static PreferenceChange unset(PreferenceKey key) {
        return new PreferenceChange(new EnumMap<>(Map.of(key, Optional.empty())));
    }

    public PreferenceChange andSet(PreferenceKey key, Object value) {
        EnumMap<PreferenceKey, Optional<Object>> copy = new EnumMap<>(PreferenceKey.class);
        copy.putAll(this.entries);
        copy.put(key, Optional.ofNullable(key.validate(value)));
        return new PreferenceChange(copy);
    }

    public PreferenceChange andUnset(PreferenceKey key) {
        EnumMap<PreferenceKey, Optional<Object>> copy = new EnumMap<>(PreferenceKey.class);
        copy.putAll(this.entries);
        copy.put(key, Optional.empty());
        return new PreferenceChange(copy);
    }

    public Map<PreferenceKey, Optional<Object>> entries() {
        return this.entries;
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    /** Config names with their new values, booleans before volumes, never PII. */
    public String describe() {
        StringBuilder out = new StringBuilder("{");
        // For set(MESSAGE_SOUND_VOLUME, 0D).andUnset(MESSAGE_SOUND_RESTORE) this yields
        // {message-sound-volume=0.0, message-sound-restore=unset}.
        for (var e : this.entries.entrySet()) {
            if (out.length() > 1) {
                out.append(", ");
            }
            out.append(e.getKey().configName()).append('=')
                    .append(e.getValue().map(String::valueOf).orElse("unset"));
        }
        return out.append('}').toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
