package codes.castled.allium.tool.definition;

import java.util.Objects;

/// The sound one slot plays: a resource id, a volume and a pitch.
///
/// `sound` is stored trimmed, or empty to keep the event silent.
public record ToolSound(String sound, float volume, float pitch) {

    /// The silent slot.
    public static final ToolSound NONE = new ToolSound("", 1F, 1F);

    public ToolSound {
        Objects.requireNonNull(sound, "sound");
        // A blank or whitespace-only id therefore becomes the empty string, which makes the slot
        // silent.
        sound = sound.trim();
    }

    /// Whether this slot is configured to play nothing
    public boolean isNone() {
        // Works only because the constructor trims, so a configured "  " counts as none.
        return this.sound.isEmpty();
    }
}
