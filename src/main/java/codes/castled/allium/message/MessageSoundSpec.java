/*
 * Holds a sound id with optional volume and pitch; a null or blank id is rejected and the stored
 * id is trimmed.
 */
package codes.castled.allium.message;

import org.jetbrains.annotations.Nullable;

/** {@code volume}/{@code pitch} stay null until explicitly declared. */
public record MessageSoundSpec(String soundId, @Nullable Double volume, @Nullable Double pitch) {
    public MessageSoundSpec {
        if (soundId == null || soundId.isBlank()) throw new IllegalArgumentException("soundId must not be null or blank");
        soundId = soundId.trim();
    }
}
