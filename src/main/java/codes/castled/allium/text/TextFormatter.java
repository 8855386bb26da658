/*
 * Parses a string that mixes angle-bracket tags, '&' or '§' codes and bare #RRGGBB hex into a
 * FormattedText of styled glyphs, one per code point. parse walks the input once and keeps a stack
 * of SpanFrame objects; the top frame holds the current inline color and decoration bits.
 * tryApplyTag pushes or pops frames, and the inline-code branches change the top frame in place.
 * Glyphs under a gradient, rainbow or hex tag that have no inline color are collected by that
 * frame and colored only when it is popped, because the color source needs the span's final glyph
 * count. toLegacy and stripFormatting parse first and then render.
 */
package codes.castled.allium.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public final class TextFormatter {

    /**
     * Sixteen RGB values indexed by legacyColorIndex, so codes '0'-'9' map to entries 0-9 and
     * 'a'-'f' map to entries 10-15.
     */
    private static final int[] LEGACY_RGB = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
            0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private TextFormatter() {
    }

    public static FormattedText parse(final String input) {
        return parse(input, null);
    }

    /**
     * rootColorSource colors glyphs that reach the root frame with no inline color; when it is
     * null those glyphs keep rgb -1. Null or empty input returns the shared EMPTY instance.
     */
    public static FormattedText parse(final String input, final GlyphColorSource rootColorSource) {
        if (input == null || input.isEmpty()) {
            return FormattedText.EMPTY;
        }

        // The char count is an upper bound on the number of glyphs, because markup and surrogate
        // pairs can only shrink it.
        final List<MutableGlyph> mutableGlyphs = new ArrayList<>(input.length());
        final Deque<SpanFrame> stack = new ArrayDeque<>();
        // Only resetAll removes the bottom frame, and it pushes a new one right away;
        // popMatchingFrame stops before the last frame, so peek never returns null during the
        // loop.
        stack.push(new SpanFrame("root", rootColorSource, -1, '\0', (byte) 0));

        int i = 0;
        final int len = input.length();

        while (i < len) {
            final char c = input.charAt(i);

            // Tags are tried first. An empty "<>" (closeIdx == i + 1), a '<' with no later '>' or
            // a tag that tryApplyTag rejects falls through, and the '<' is then emitted as a
            // literal glyph, with scanning resuming at the next character.
            if (c == '<') {
                final int closeIdx = input.indexOf('>', i + 1);
                if (closeIdx > i + 1) {
                    final String tagContent = input.substring(i + 1, closeIdx);
                    if (tryApplyTag(tagContent, stack)) {
                        i = closeIdx + 1;
                        continue;
                    }
                }
            }

            // A code character followed by an unrecognized character, or one that is the last
            // character, falls through and is emitted literally.
            if (c == '&' || c == '§') {
                if (i + 1 < len) {
                    final char next = input.charAt(i + 1);

                    // The &#RRGGBB form spans eight chars: the marker, '#', and six hex digits
                    // starting at i + 2.
                    if (next == '#' && i + 8 <= len && isHexRun(input, i + 2, 6)) {
                        final int rgb = Integer.parseInt(input.substring(i + 2, i + 8), 16);
                        final SpanFrame top = stack.peek();
                        top.setInlineHex(rgb);
                        i += 8;
                        continue;
                    }

                    // The &x form is the marker and 'x' followed by six marker-digit pairs, 2 + 6
                    // * 2 = 14 chars. If a pair is malformed, 'x' then matches no legacy code
                    // below, so the marker is emitted literally.
                    if ((next == 'x' || next == 'X') && i + 14 <= len) {
                        final int rgb = tryParseBungeeHex(input, i + 2);
                        if (rgb != -1) {
                            final SpanFrame top = stack.peek();
                            top.setInlineHex(rgb);
                            i += 14;
                            continue;
                        }
                    }

                    // Lowercasing makes '&C' and '&c' equivalent for colors, decorations and
                    // reset.
                    final char lower = Character.toLowerCase(next);
                    final int colorIdx = legacyColorIndex(lower);
                    if (colorIdx != -1) {
                        final SpanFrame top = stack.peek();
                        // Setting a color clears the frame's decorations, so order matters:
                        // "&l&cX" gives a non-bold X, while "&c&lX" keeps it bold.
                        top.setInlineLegacy(lower, LEGACY_RGB[colorIdx]);
                        i += 2;
                        continue;
                    }

                    final byte decFlag = decorationFlag(lower);
                    if (decFlag != 0) {
                        final SpanFrame top = stack.peek();
                        // The bit stays on the top frame until a color code, a reset or a negating
                        // or closing tag clears it.
                        top.decorations |= decFlag;
                        i += 2;
                        continue;
                    }

                    if (lower == 'r') {
                        resetAll(stack);
                        i += 2;
                        continue;
                    }
                }
            }

            // A bare #RRGGBB anywhere in the text is consumed as a color: "#ff8800" sets inline
            // rgb 0xFF8800 and emits nothing. With fewer than six hex digits the '#' stays
            // literal.
            if (c == '#' && i + 7 <= len && isHexRun(input, i + 1, 6)) {
                final int rgb = Integer.parseInt(input.substring(i + 1, i + 7), 16);
                final SpanFrame top = stack.peek();
                top.setInlineHex(rgb);
                i += 7;
                continue;
            }

            // codePointAt together with charCount keeps a surrogate pair as a single glyph.
            final int cp = input.codePointAt(i);

            final SpanFrame top = stack.peek();
            // The glyph copies the top frame's style as it is at this moment; later changes to the
            // frame only reach it if it is owned, through resolveOwnedGlyphs.
            final MutableGlyph glyph = new MutableGlyph(cp,
                    top.inlineRgb, top.inlineLegacyChar, top.decorations);
            // Glyphs without an inline color are colored later by the frame's tag color source
            if (top.inlineRgb == -1 && top.inlineLegacyChar == '\0' && top.tagColorSource != null) {
                top.ownedGlyphs.add(glyph);
            }
            mutableGlyphs.add(glyph);
            i += Character.charCount(cp);
        }

        // Frames still open at the end are popped from the top down, so unclosed gradients and
        // rainbows still color their glyphs; the bottom frame resolves last.
        while (!stack.isEmpty()) {
            stack.pop().resolveOwnedGlyphs();
        }

        // Input made only of markup, such as "&c&l", yields EMPTY.
        if (mutableGlyphs.isEmpty()) {
            return FormattedText.EMPTY;
        }
        // Immutable glyphs are built only after every frame has resolved, because owned glyph
        // colors are written during resolution.
        final List<FormattedText.StyledGlyph> result = new ArrayList<>(mutableGlyphs.size());
        for (MutableGlyph mg : mutableGlyphs) {
            result.add(new FormattedText.StyledGlyph(
                    mg.codePoint, mg.rgb, mg.legacyColorChar, mg.decorations));
        }
        return new FormattedText(result);
    }

    public static String toLegacy(final String input) {
        return parse(input).toLegacy();
    }

    public static String stripFormatting(final String input) {
        return parse(input).toPlainText();
    }

    /**
     * rgb and legacyColorChar stay mutable because a frame's color source may overwrite them when
     * the frame is popped. rgb -1 together with '\0' means the glyph has no color.
     */
    private static final class MutableGlyph {
        final int codePoint;
        int rgb;
        char legacyColorChar;
        final byte decorations;

        MutableGlyph(final int codePoint, final int rgb,
                     final char legacyColorChar, final byte decorations) {
            this.codePoint = codePoint;
            this.rgb = rgb;
            this.legacyColorChar = legacyColorChar;
            this.decorations = decorations;
        }
    }

    /**
     * One level of tag nesting. tagType decides which closing tag pops the frame ("root",
     * "gradient", "rainbow", "hex" or "color:" plus a code), and the inline fields and decorations
     * style new glyphs while the frame is on top.
     */
    private static final class SpanFrame {
        final String tagType;
        final GlyphColorSource tagColorSource;
        int inlineRgb;
        char inlineLegacyChar;
        byte decorations;
        /**
         * Holds glyphs emitted with no inline color while this frame was on top, in input order;
         * it is filled only when tagColorSource is non-null.
         */
        final List<MutableGlyph> ownedGlyphs = new ArrayList<>();

        SpanFrame(final String tagType, final GlyphColorSource tagColorSource,
                  final int inlineRgb, final char inlineLegacyChar, final byte decorations) {
            this.tagType = tagType;
            this.tagColorSource = tagColorSource;
            this.inlineRgb = inlineRgb;
            this.inlineLegacyChar = inlineLegacyChar;
            this.decorations = decorations;
        }

        void setInlineHex(final int rgb) {
            // Masking keeps the low 24 bits, and clearing the legacy char marks the color as pure
            // RGB.
            this.inlineRgb = rgb & 0xFFFFFF;
            this.inlineLegacyChar = '\0';
            this.decorations = 0;
        }

        void setInlineLegacy(final char legacyChar, final int rgb) {
            this.inlineRgb = rgb & 0xFFFFFF;
            this.inlineLegacyChar = legacyChar;
            this.decorations = 0;
        }

        /**
         * Each owned glyph gets colorAt(index, total) over the whole span; for example, three
         * glyphs receive colorAt(0, 3), colorAt(1, 3) and colorAt(2, 3). Clearing the list turns a
         * repeat call into a no-op.
         */
        void resolveOwnedGlyphs() {
            if (tagColorSource == null || ownedGlyphs.isEmpty()) return;
            final int total = ownedGlyphs.size();
            for (int idx = 0; idx < total; idx++) {
                final MutableGlyph glyph = ownedGlyphs.get(idx);
                glyph.rgb = tagColorSource.colorAt(idx, total) & 0xFFFFFF;
                glyph.legacyColorChar = '\0';
            }
            ownedGlyphs.clear();
        }
    }

    /**
     * Returns true when the bracket content was recognized and consumed, or false so that parse
     * emits the '<' literally. Matching ignores case and surrounding whitespace.
     */
    private static boolean tryApplyTag(final String rawTag, final Deque<SpanFrame> stack) {
        final String lower = rawTag.toLowerCase(Locale.ROOT).trim();

        if (lower.isEmpty()) return false;

        if (lower.equals("reset") || lower.equals("r") || lower.equals("/reset")) {
            resetAll(stack);
            return true;
        }

        // Gradient and rainbow closing tags match by prefix, so "</gradient:#fff000:#000fff>" also
        // closes a gradient. A closing hex tag pops the nearest hex frame whatever its digits are.
        if (lower.startsWith("/")) {
            final String closingName = lower.substring(1);
            if (closingName.startsWith("gradient")) {
                popMatchingFrame(stack, "gradient");
                return true;
            }
            if (closingName.startsWith("rainbow")) {
                popMatchingFrame(stack, "rainbow");
                return true;
            }
            if (closingName.startsWith("#") && closingName.length() == 7 && isHexRun(closingName, 1, 6)) {
                popMatchingFrame(stack, "hex");
                return true;
            }
            final char closingLegacy = namedColorLegacyChar(closingName);
            if (closingLegacy != '\0') {
                popMatchingFrame(stack, "color:" + closingLegacy);
                return true;
            }
            // A closing decoration tag clears the bit only on the top frame, so a parent below a
            // pushed color frame keeps the bit and applies it again once that frame pops.
            final byte dec = tagDecorationFlag(closingName);
            if (dec != 0) {
                final SpanFrame top = stack.peek();
                top.decorations &= ~dec;
                return true;
            }
            return false;
        }

        // The negated forms "!bold" and "bold:false" clear a decoration bit; a name that is not a
        // decoration falls through to the other tag kinds.
        if (lower.startsWith("!") || lower.endsWith(":false")) {
            final String target = lower.startsWith("!")
                    ? lower.substring(1)
                    : lower.substring(0, lower.length() - ":false".length());
            final byte dec = tagDecorationFlag(target);
            if (dec != 0) {
                final SpanFrame top = stack.peek();
                top.decorations &= ~dec;
                return true;
            }
        }

        if (lower.startsWith("gradient:")) {
            final String argsPart = lower.substring("gradient:".length());
            final String[] parts = argsPart.split(":");
            // A gradient needs at least two stops, each made of six hex digits with an optional
            // '#'; a single bad stop rejects the whole tag.
            if (parts.length < 2) return false;
            final int[] stops = new int[parts.length];
            for (int idx = 0; idx < parts.length; idx++) {
                final int parsed = parseHexStop(parts[idx]);
                if (parsed == -1) return false;
                stops[idx] = parsed;
            }
            // New color frames inherit the parent's decorations but start with no inline color, so
            // their glyphs are owned and take the source's colors.
            final SpanFrame parent = stack.peek();
            stack.push(new SpanFrame("gradient", GlyphColorSource.gradient(stops),
                    -1, '\0', parent.decorations));
            return true;
        }

        if (lower.equals("rainbow") || lower.startsWith("rainbow:")) {
            double phase = 0.0;
            boolean reversed = false;
            // A leading '!' reverses direction. "rainbow:90" gives phase 0.25, "rainbow:0.5" stays
            // 0.5, and a non-numeric argument rejects the tag.
            if (lower.startsWith("rainbow:")) {
                String arg = lower.substring("rainbow:".length()).trim();
                if (arg.startsWith("!")) {
                    reversed = true;
                    arg = arg.substring(1).trim();
                }
                if (!arg.isEmpty()) {
                    try {
                        final double val = Double.parseDouble(arg);
                        // Values beyond 1 are taken as degrees
                        phase = Math.abs(val) > 1.0 ? val / 360.0 : val;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }
            final SpanFrame parent = stack.peek();
            stack.push(new SpanFrame("rainbow", GlyphColorSource.rainbow(phase, reversed),
                    -1, '\0', parent.decorations));
            return true;
        }

        if (lower.startsWith("#") && lower.length() == 7 && isHexRun(lower, 1, 6)) {
            final int rgb = Integer.parseInt(lower.substring(1, 7), 16);
            final SpanFrame parent = stack.peek();
            stack.push(new SpanFrame("hex", GlyphColorSource.solid(rgb),
                    -1, '\0', parent.decorations));
            return true;
        }

        // Named colors set the inline fields directly and pass a null source, so their glyphs are
        // colored when created and are never owned.
        final char namedLegacy = namedColorLegacyChar(lower);
        if (namedLegacy != '\0') {
            final SpanFrame parent = stack.peek();
            final int rgb = LEGACY_RGB[legacyColorIndex(namedLegacy)];
            stack.push(new SpanFrame("color:" + namedLegacy, null,
                    rgb, namedLegacy, parent.decorations));
            return true;
        }

        // Opening decoration tags OR into the top frame instead of pushing a frame, so they have
        // no span of their own.
        final byte dec = tagDecorationFlag(lower);
        if (dec != 0) {
            final SpanFrame top = stack.peek();
            top.decorations |= dec;
            return true;
        }

        return false;
    }

    /**
     * Searches from the top of the stack for a frame of expectedType. If one is found, every frame
     * above it is popped and resolved, then the match itself; with root, gradient, color:c on the
     * stack, "</gradient>" pops color:c and then gradient. If nothing matches, the stack is left
     * unchanged.
     */
    private static void popMatchingFrame(final Deque<SpanFrame> stack, final String expectedType) {
        if (stack.size() <= 1) return;

        for (final SpanFrame frame : stack) {
            if (frame.tagType.equals(expectedType)) {
                while (stack.size() > 1) {
                    final SpanFrame popped = stack.pop();
                    popped.resolveOwnedGlyphs();
                    if (popped.tagType.equals(expectedType)) break;
                }
                return;
            }
        }
    }

    /**
     * Resolves each open frame before discarding it, so pending gradient and rainbow glyphs keep
     * their colors. It then starts again with a root frame that has no color source and no
     * decorations.
     */
    private static void resetAll(final Deque<SpanFrame> stack) {
        while (!stack.isEmpty()) {
            stack.pop().resolveOwnedGlyphs();
        }
        stack.push(new SpanFrame("root", null, -1, '\0', (byte) 0));
    }

    private static int parseHexStop(final String token) {
        String s = token.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() == 6 && isHexRun(s, 0, 6)) {
            return Integer.parseInt(s, 16);
        }
        return -1;
    }

    // Parses the six prefixed digits of the &x&r&r&g&g&b&b form
    private static int tryParseBungeeHex(final String s, final int offset) {
        // Each pair's marker may be '&' or '§' on its own. Digits shift in from the most
        // significant end, so &x&f&f&0&0&8&8 gives 0xFF0088, and a bad marker or digit returns -1.
        int rgb = 0;
        for (int k = 0; k < 6; k++) {
            final char prefix = s.charAt(offset + k * 2);
            final char hexChar = s.charAt(offset + k * 2 + 1);
            if (prefix != '&' && prefix != '§') return -1;
            final int digit = Character.digit(hexChar, 16);
            if (digit == -1) return -1;
            rgb = (rgb << 4) | digit;
        }
        return rgb;
    }

    private static boolean isHexRun(final String s, final int start, final int count) {
        // Returns false rather than throwing when fewer than count characters remain.
        if (start + count > s.length()) return false;
        for (int idx = 0; idx < count; idx++) {
            if (Character.digit(s.charAt(start + idx), 16) == -1) return false;
        }
        return true;
    }

    /**
     * Uppercase letters return -1, so callers lowercase first.
     */
    public static int legacyColorIndex(final char lowerChar) {
        if (lowerChar >= '0' && lowerChar <= '9') return lowerChar - '0';
        if (lowerChar >= 'a' && lowerChar <= 'f') return 10 + (lowerChar - 'a');
        return -1;
    }

    /**
     * The -1 result for a non-color character cannot collide with a 24-bit RGB value.
     */
    public static int legacyColorRgb(final char lowerChar) {
        final int idx = legacyColorIndex(lowerChar);
        return idx != -1 ? LEGACY_RGB[idx] : -1;
    }

    private static byte decorationFlag(final char lowerChar) {
        return switch (lowerChar) {
            case 'k' -> (byte) 1;
            case 'l' -> (byte) 2;
            case 'm' -> (byte) 4;
            case 'n' -> (byte) 8;
            case 'o' -> (byte) 16;
            default -> (byte) 0;
        };
    }

    /**
     * Returns the legacy code char used by legacyColorIndex; both spellings of gray share a code,
     * and '\0' means the name is not a color.
     */
    private static char namedColorLegacyChar(final String lowerTag) {
        return switch (lowerTag) {
            case "black" -> '0';
            case "dark_blue" -> '1';
            case "dark_green" -> '2';
            case "dark_aqua" -> '3';
            case "dark_red" -> '4';
            case "dark_purple" -> '5';
            case "gold" -> '6';
            case "gray", "grey" -> '7';
            case "dark_gray", "dark_grey" -> '8';
            case "blue" -> '9';
            case "green" -> 'a';
            case "aqua" -> 'b';
            case "red" -> 'c';
            case "light_purple" -> 'd';
            case "yellow" -> 'e';
            case "white" -> 'f';
            default -> '\0';
        };
    }

    /**
     * Short aliases such as "b" and "em" map to the same bits as the full names; 0 means the name
     * is not a decoration.
     */
    private static byte tagDecorationFlag(final String lowerTag) {
        return switch (lowerTag) {
            case "bold", "b" -> (byte) 2;
            case "italic", "i", "em" -> (byte) 16;
            case "underlined", "u" -> (byte) 8;
            case "strikethrough", "st" -> (byte) 4;
            case "obfuscated", "obf" -> (byte) 1;
            default -> (byte) 0;
        };
    }
}
