/*
 * Builds formatted text from player-typed content while honouring that sender's colour
 * permissions. Parsing cleans the input, then rewrites every colour code, hex code or tag the
 * sender may not use so the formatter ignores it. After formatting, those rewrites are mapped back
 * to the literal characters. Insertion places an already-built body into a template at its
 * {message} slots, marked with a separate marker character. Because clean strips every marker from
 * input, typed text cannot forge one.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Safe composition of ready-to-send text from user-supplied message content. */
public final class UntrustedText {

    public static final String COLOR = "allium.msg.color";
    public static final String HEX = "allium.msg.hex";
    public static final String GRADIENT = "allium.msg.gradient";

    /** Sender-style colour capabilities resolved for the current sender. */
    public record Allow(boolean color, boolean hex, boolean gradient) {
        public static final Allow NONE = new Allow(false, false, false);
        /**
         * Each permission node is tested once, for example against sender::hasPermission.
         */
        public static Allow of(Predicate<String> permission) {
            return new Allow(permission.test(COLOR), permission.test(HEX), permission.test(GRADIENT));
        }
    }

    /**
     * The four markers are consecutive, which lets clean drop them all with a single range check.
     */
    private static final char AMP = '\uE000', HASH = '\uE001', LT = '\uE002', SLOT = '\uE003';

    private UntrustedText() {}

    /** Removes section signs, control characters and the internal marker characters. */
    public static String clean(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '§' && !Character.isISOControl(c) && (c < AMP || c > SLOT)) out.append(c);
        }
        return out.toString();
    }

    /** Applies only allowed content markup; disallowed colours and styles are shown literally. */
    public static FormattedText parse(String raw, Allow allow) {
        // Cleaning must come first: a typed marker would otherwise come out as a literal
        // character, and a section sign could carry legacy codes past the permission checks.
        String neutral = neutralize(clean(raw), allow);
        FormattedText parsed = TextFormatter.parse(neutral);
        List<FormattedText.StyledGlyph> glyphs = new ArrayList<>(parsed.glyphs().size());
        for (FormattedText.StyledGlyph g : parsed.glyphs()) {
            // Example: "&c" without colour permission reaches the formatter as a marker followed
            // by 'c', so no colour applies; the marker glyph is turned back into '&' and the
            // player sees "&c" literally.
            int cp = switch (g.codePoint()) { case AMP -> '&'; case HASH -> '#'; case LT -> '<'; default -> g.codePoint(); };
            glyphs.add(cp == g.codePoint() ? g
                    : new FormattedText.StyledGlyph(cp, g.rgb(), g.legacyColorChar(), g.decorations()));
        }
        return new FormattedText(glyphs);
    }

    /**
     * Spans consumed: &#RRGGBB is 8 characters, &x&R&R&G&G&B&B is 14, &c is 2, #RRGGBB is 7, and a
     * tag runs up to the first '>'. Anything else is copied one character at a time.
     */
    static String neutralize(String s, Allow allow) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == '#' && hexRun(s, i + 2, 6)) { i = keepOrNeutralize(s, i, 8, allow.hex(), out); continue; }
                if ((next == 'x' || next == 'X') && bungeeHex(s, i + 2)) { i = keepOrNeutralize(s, i, 14, allow.hex(), out); continue; }
                // Both checks lowercase the code character first, so "&C" and "&L" are treated
                // like "&c" and "&l".
                if (TextFormatter.legacyColorIndex(Character.toLowerCase(next)) != -1
                        || "klmnor".indexOf(Character.toLowerCase(next)) != -1) {
                    i = keepOrNeutralize(s, i, 2, allow.color(), out); continue;
                }
            } else if (c == '#' && hexRun(s, i + 1, 6)) {
                i = keepOrNeutralize(s, i, 7, allow.hex(), out); continue;
            } else if (c == '<') {
                int close = s.indexOf('>', i + 1);
                // At least one character must sit between the brackets; "<>" or a '<' with no
                // later '>' is copied unchanged.
                if (close > i + 1) {
                    boolean allowed = tagAllowed(s.substring(i + 1, close).trim().toLowerCase(Locale.ROOT), allow);
                    // Trimming and lowercasing serve only the permission check; the original tag
                    // text is what gets kept or rewritten.
                    i = keepOrNeutralize(s, i, close + 1 - i, allowed, out); continue;
                }
            }
            out.append(c); i++;
        }
        return out.toString();
    }

    private static boolean tagAllowed(String tag, Allow allow) {
        // A closing tag needs the same permission as its opening tag.
        String name = tag.startsWith("/") ? tag.substring(1) : tag;
        if (name.startsWith("gradient") || name.startsWith("rainbow")) return allow.gradient();
        if (name.startsWith("#")) return allow.hex();
        // Unrecognised tag names also fall here, so they follow the colour permission.
        return allow.color(); // colour names and decorations are governed by the colour permission
    }

    private static int keepOrNeutralize(String s, int i, int length, boolean allowed, StringBuilder out) {
        // Math.min clamps the span at the end of the string; the return value is the index just
        // past what was consumed.
        String part = s.substring(i, Math.min(s.length(), i + length));
        if (allowed) out.append(part);
        else out.append(part.replace('&', AMP).replace('#', HASH).replace('<', LT));
        return i + part.length();
    }

    private static boolean hexRun(String s, int from, int count) {
        // This bound keeps a short run such as "#abc" at the end of the string from reading past
        // its end.
        if (from + count > s.length()) return false;
        for (int k = from; k < from + count; k++) if (Character.digit(s.charAt(k), 16) < 0) return false;
        return true;
    }

    private static boolean bungeeHex(String s, int from) {
        // The 12 characters after "&x" must form six pairs, each an '&' followed by one hex digit.
        if (from + 12 > s.length()) return false;
        for (int k = 0; k < 6; k++) if (s.charAt(from + 2 * k) != '&'
                || Character.digit(s.charAt(from + 2 * k + 1), 16) < 0) return false;
        return true;
    }

    /** Inserts a composed body at every {@code {message}} slot. Body colours supersede surrounding context. */
    public static FormattedText insert(String template, FormattedText body) {
        // Swapping {message} for a marker before parsing keeps the body out of template parsing
        // and records the template's style at each slot.
        String marked = template.replace("{message}", String.valueOf(SLOT));
        FormattedText parsed = TextFormatter.parse(marked);
        List<FormattedText.StyledGlyph> out
                = new ArrayList<>(parsed.glyphs().size() + body.glyphs().size());
        for (FormattedText.StyledGlyph g : parsed.glyphs()) {
            if (g.codePoint() != SLOT) { out.add(g); continue; }
            for (FormattedText.StyledGlyph b : body.glyphs()) {
                // A body glyph counts as coloured if it has an RGB value or a legacy colour char.
                // Otherwise it takes the slot's colour, and its decorations win only when
                // non-zero. With "&7{message}", a plain "hi" shows grey.
                boolean ownColor = b.rgb() != -1 || b.legacyColorChar() != 0;
                out.add(new FormattedText.StyledGlyph(b.codePoint(),
                        ownColor ? b.rgb() : g.rgb(),
                        ownColor ? b.legacyColorChar() : g.legacyColorChar(),
                        b.decorations() != 0 ? b.decorations() : g.decorations()));
            }
        }
        // Each {message} occurrence receives its own full copy of the body.
        return new FormattedText(out);
    }
}
