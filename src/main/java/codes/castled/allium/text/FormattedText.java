package codes.castled.allium.text;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Shared internal text model for the current renderer.
 *
 * <p>The object is immutable once constructed. Callers can inspect rendered
 * glyphs and decorations without depending on Minecraft's section-sign
 * string format.</p>
 */
public final class FormattedText {

    /**
     * Each flag is a distinct bit, so a glyph's decorations byte can hold any combination; the
     * order of checks in appendDecorations fixes the emitted order k, l, m, n, o.
     */
    public static final byte DEC_OBFUSCATED = 0x01;
    public static final byte DEC_BOLD = 0x02;
    public static final byte DEC_STRIKETHROUGH = 0x04;
    public static final byte DEC_UNDERLINED = 0x08;
    public static final byte DEC_ITALIC = 0x10;

    /**
     * Shared instance; its list is the immutable empty list, so it can be reused freely.
     */
    public static final FormattedText EMPTY = new FormattedText(Collections.emptyList());

    private final List<StyledGlyph> glyphs;

    public FormattedText(List<StyledGlyph> glyphs) {
        // The list is copied, so later changes to the caller's list do not reach this object.
        this.glyphs = glyphs.isEmpty() ? Collections.emptyList() : List.copyOf(glyphs);
    }

    public List<StyledGlyph> glyphs() { return glyphs; }
    public boolean isEmpty() { return glyphs.isEmpty(); }
    public int length() { return glyphs.size(); }

    /**
     * Encodes to the section-sign format:
     * {@code §x§R§R§G§G§B§B} for arbitrary color, {@code §<legacy-code>} for the
     * 16 vanilla colors, and {@code §k §l §m §n §o} for decorations.
     *
     * <p>Once a §r (reset) has been emitted, the decoration state is cleared;
     * the decorations that follow are re-emitted. Trailing color/decoration
     * state is not terminated with §r.</p>
     */
    public String toLegacy() {
        // Without this the loop would still yield an empty string; this only skips the builder
        // allocation.
        if (glyphs.isEmpty()) return "";

        // Four chars per glyph is a sizing guess; hex colors take fourteen chars, and the builder
        // grows as needed.
        StringBuilder sb = new StringBuilder(glyphs.size() * 4);

        // -1 and 0 mean no color is in effect yet, matching the StyledGlyph encoding of "inherit".
        int prevRgb = -1;
        char prevLegacyChar = 0;
        byte prevDec = 0;

        for (StyledGlyph g : glyphs) {
            // True only when a color was active and this glyph carries none; only §r can return to
            // the default color.
            boolean colorRemoved = (prevRgb != -1 || prevLegacyChar != 0)
                    && g.rgb == -1 && g.legacyColorChar == 0;
            // Bits set on the previous glyph but clear on this one; the format has no code to turn
            // a single decoration off.
            boolean decRemoved = (prevDec & ~g.decorations) != 0;

            boolean colorChanged = prevRgb != g.rgb || prevLegacyChar != g.legacyColorChar;

            // A reset is used only when the glyph has no color; a colored glyph clears decorations
            // through its color code instead.
            if (colorRemoved || (decRemoved && g.rgb == -1 && g.legacyColorChar == 0)) {
                // Need full reset to clear color/decoration state.
                sb.append('§').append('r');
                prevRgb = -1;
                prevLegacyChar = 0;
                prevDec = 0;
                // After §r, any color on the glyph must be written again, even if it matches the
                // color before the reset.
                colorChanged = (g.rgb != -1 || g.legacyColorChar != 0);
            }

            // A color code also drops decorations, so it is re-sent when decorations shrink even
            // if the color is unchanged. Example: bold red then plain red writes §c again.
            if (colorChanged || (decRemoved && (g.rgb != -1 || g.legacyColorChar != 0))) {
                appendColor(sb, g.rgb, g.legacyColorChar);
                prevRgb = g.rgb;
                prevLegacyChar = g.legacyColorChar;
                // After an absolute color change, all prior decorations are
                // implicitly cleared by Minecraft. Re-emit only the ones that
                // are still active.
                prevDec = 0;
            }

            // Only decorations not yet in effect are written; after a reset or color code prevDec
            // is 0, so all of the glyph's decorations are re-sent.
            byte addedDec = (byte) (g.decorations & ~prevDec);
            if (addedDec != 0) {
                appendDecorations(sb, addedDec);
                prevDec = g.decorations;
            }

            sb.appendCodePoint(g.codePoint);
        }

        return sb.toString();
    }

    public String toPlainText() {
        if (glyphs.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(glyphs.size());
        for (StyledGlyph g : glyphs) sb.appendCodePoint(g.codePoint);
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // §x§R§R§G§G§B§B hex format
    // -------------------------------------------------------------------------

    public static void appendHexColor(StringBuilder sb, int rgb) {
        sb.append('§').append('x');
        // Six nibbles from bit 20 down, most significant first. Example: 0xFF8800 gives
        // §x§f§f§8§8§0§0.
        for (int shift = 20; shift >= 0; shift -= 4) {
            int nibble = (rgb >> shift) & 0xF;
            // forDigit gives lowercase hex digits.
            sb.append('§').append(Character.forDigit(nibble, 16));
        }
    }

    private static void appendColor(StringBuilder sb, int rgb, char legacyColorChar) {
        // A legacy char wins over rgb when both are set; SpigotComponents uses the same priority.
        if (legacyColorChar != 0) {
            sb.append('§').append(legacyColorChar);
        } else if (rgb != -1) {
            appendHexColor(sb, rgb);
        }
    }

    private static void appendDecorations(StringBuilder sb, byte dec) {
        if ((dec & DEC_OBFUSCATED) != 0) sb.append('§').append('k');
        if ((dec & DEC_BOLD) != 0) sb.append('§').append('l');
        if ((dec & DEC_STRIKETHROUGH) != 0) sb.append('§').append('m');
        if ((dec & DEC_UNDERLINED) != 0) sb.append('§').append('n');
        if ((dec & DEC_ITALIC) != 0) sb.append('§').append('o');
    }

    // -------------------------------------------------------------------------
    // StyledGlyph
    // -------------------------------------------------------------------------

    public static final class StyledGlyph {
        /** Unicode code point (supports BMP and supplementary planes). */
        private final int codePoint;

        /** Packed 0xRRGGBB, or -1 for "inherit" (no explicit color set). */
        private final int rgb;

        /** Named color shortcut, or 0 to use rgb. */
        private final char legacyColorChar;

        /** Bitmask of DEC_* flags. */
        private final byte decorations;

        public StyledGlyph(int codePoint, int rgb, char legacyColorChar, byte decorations) {
            this.codePoint = codePoint;
            this.rgb = rgb;
            this.legacyColorChar = legacyColorChar;
            this.decorations = decorations;
        }

        public int codePoint() {
            return this.codePoint;
        }

        public int rgb() {
            return this.rgb;
        }

        public char legacyColorChar() {
            return this.legacyColorChar;
        }

        public byte decorations() {
            return this.decorations;
        }

        public boolean hasDecoration(byte flag) {
            return (this.decorations & flag) != 0;
        }

        /**
         * Code point is ignored, so glyphs that differ only in character can share one run.
         */
        public boolean hasSameStyle(StyledGlyph other) {
            return other != null
                    && this.rgb == other.rgb
                    && this.legacyColorChar == other.legacyColorChar
                    && this.decorations == other.decorations;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StyledGlyph that)) return false;
            return this.codePoint == that.codePoint
                    && this.rgb == that.rgb
                    && this.legacyColorChar == that.legacyColorChar
                    && this.decorations == that.decorations;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.codePoint, this.rgb, this.legacyColorChar, this.decorations);
        }
    }
}
