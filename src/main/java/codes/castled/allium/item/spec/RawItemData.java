package codes.castled.allium.item.spec;

import java.util.Objects;

/**
 * Raw vanilla item data written after a reference: {@code [...]} data components or {@code {...}}
 * NBT. The text keeps its brackets, so key + text is the form the server's item factory reads.
 */
public record RawItemData(String text, Kind kind) {

    public enum Kind {
        /** {@code [...]}: data components (Minecraft 1.20.5 and later). */
        COMPONENTS,
        /** {@code {...}}: NBT (before 1.20.5). */
        NBT
    }

    /**
     * Both parts are required. The kind records which bracket pair the text opens with, and the
     * text keeps those brackets.
     */
    public RawItemData {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(kind, "kind");
    }
}
