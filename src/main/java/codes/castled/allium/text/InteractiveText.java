/*
 * Turns a chat line into Spigot components: JSON goes straight to Spigot's serializer, while other
 * text has its click and hover tags swapped for plane-15 private-use markers, is parsed by
 * TextFormatter, and is cut into runs at each marker. Open tags push their event on a stack and
 * close tags pop it, so each run carries the innermost enclosing click and hover. Characters
 * shifted into plane 16 by escape bypass tag scanning and formatting, and restore shifts them back
 * afterward.
 */
package codes.castled.allium.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Adapts the parsed renderer to Spigot's chat component wire format.
 *
 * <p>JSON ({@code {...}} / {@code [...]}) is parsed directly by Spigot's
 * serializer. Otherwise MiniMessage-style click and hover tags are
 * translated into Spigot's ClickEvent/HoverEvent representation.</p>
 */
public final class InteractiveText {
    /** First private-use code point reserved for interactive-tag placeholders. */
    private static final int MARKER_BASE = 0xF_0000;

    /** Upper bound on tag placeholders per line. */
    private static final int MAX_TAGS = 65533;

    /** Plane 16 offset used for escaped source markup before parsing. */
    private static final int ESCAPE_BASE = 0x10_0000;

    private InteractiveText() {}

    /**
     * One scanned tag; only an opening tag carries an event, the one that matches its click flag.
     */
    private record Tag(boolean open, boolean click, ClickEvent clickEvent, HoverEvent hoverEvent) {}

    /**
     * The line with each recognized tag replaced by MARKER_BASE plus its index in tags.
     */
    private record Scan(String marked, List<Tag> tags) {}

    /**
     * Converts a line into Spigot components. JSON input is returned as parsed;
     * otherwise the formatted text is split into components carrying the
     * click and hover events of the tags that enclose them.
     */
    public static BaseComponent[] components(String line) {
        BaseComponent[] json = json(line);
        if (json != null) return json;

        Scan scan = scan(line);
        FormattedText text = TextFormatter.parse(scan.marked());
        List<BaseComponent> out = new java.util.ArrayList<>();
        Deque<ClickEvent> clicks = new ArrayDeque<>();
        Deque<HoverEvent> hovers = new ArrayDeque<>();
        List<FormattedText.StyledGlyph> run = new java.util.ArrayList<>();

        for (FormattedText.StyledGlyph glyph : text.glyphs()) {
            // Escaped glyphs lie at ESCAPE_BASE and above, so their index exceeds any tag count
            // and they are restored as text, not read as markers.
            int index = glyph.codePoint() - MARKER_BASE;
            if (index < 0 || index >= scan.tags().size()) {
                run.add(restore(glyph));
                continue;
            }

            // Closes the pending run under the events in force before this tag, so text on either
            // side of a tag lands in separate components.
            flush(out, run, clicks.peek(), hovers.peek());
            Tag tag = scan.tags().get(index);
            if (tag.click()) {
                // A close pops whatever event is on top without matching it to an opener; a stray
                // close on an empty stack is ignored.
                if (tag.open()) clicks.push(tag.clickEvent());
                else if (!clicks.isEmpty()) clicks.pop();
            } else if (tag.open()) {
                hovers.push(tag.hoverEvent());
            } else if (!hovers.isEmpty()) {
                hovers.pop();
            }
        }

        // Tags that are never closed simply apply through the end of the line.
        flush(out, run, clicks.peek(), hovers.peek());
        return out.toArray(new BaseComponent[0]);
    }

    /**
     * Same parsing without events: JSON is flattened to legacy text with section signs turned into
     * ampersands before re-parsing, and for markup the markers are dropped and escapes restored.
     */
    public static FormattedText formatted(String line) {
        BaseComponent[] json = json(line);
        if (json != null) {
            StringBuilder legacy = new StringBuilder();
            for (BaseComponent component : json) legacy.append(component.toLegacyText());
            return TextFormatter.parse(legacy.toString().replace('\u00A7', '&'));
        }
        Scan scan = scan(line);
        List<FormattedText.StyledGlyph> kept = new java.util.ArrayList<>();
        for (FormattedText.StyledGlyph glyph : TextFormatter.parse(scan.marked()).glyphs()) {
            int index = glyph.codePoint() - MARKER_BASE;
            if (index < 0 || index >= scan.tags().size()) kept.add(restore(glyph));
        }
        return new FormattedText(kept);
    }

    /**
     * Stamps the given events on each component, with null leaving that event unset, then empties
     * the buffer so the caller can reuse it.
     */
    private static void flush(List<BaseComponent> out, List<FormattedText.StyledGlyph> run,
                              ClickEvent click, HoverEvent hover) {
        if (run.isEmpty()) return;
        for (BaseComponent component : SpigotComponents.of(new FormattedText(run))) {
            if (click != null) component.setClickEvent(click);
            if (hover != null) component.setHoverEvent(hover);
            out.add(component);
        }
        run.clear();
    }

    /**
     * Each backslash before an escapable sequence is dropped, and the sequence's UTF-16 units are
     * shifted by ESCAPE_BASE; for example, \<red> becomes the five units of <red>, each at
     * U+100000 plus its value. A backslash before anything else stays; lines with no backslash and
     * JSON lines are returned unchanged.
     */
    public static String escape(String line) {
        if (line == null || line.indexOf('\\') < 0 || json(line) != null) return line;
        StringBuilder out = new StringBuilder(line.length());
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int end = c == '\\' && i + 1 < line.length() ? escapedEnd(line, i + 1) : i + 1;
            if (end > i + 1) {
                for (int k = i + 1; k < end; k++) out.appendCodePoint(ESCAPE_BASE + line.charAt(k));
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Returns the end of the sequence starting at start, or start when nothing there is escapable.
     * An ampersand or section sign covers the whole &#RRGGBB form when a hex color follows, else
     * itself plus the next character (just itself at line end); # covers a six-digit hex color; <,
     * { and % reach their closer, or only themselves without one; a backslash covers itself.
     */
    private static int escapedEnd(String line, int start) {
        int length = line.length();
        char c = line.charAt(start);
        if (c == '&' || c == '\u00A7') {
            boolean hex = start + 8 <= length && line.charAt(start + 1) == '#'
                    && hexRun(line, start + 2);
            return hex ? start + 8 : Math.min(length, start + 2);
        }
        if (c == '#') return start + 7 <= length && hexRun(line, start + 1) ? start + 7 : start + 1;
        if (c == '<' || c == '{' || c == '%') {
            int close = line.indexOf(c == '<' ? '>' : c == '{' ? '}' : '%', start + 1);
            return close < 0 ? start + 1 : close + 1;
        }
        return c == '\\' ? start + 1 : start;
    }

    /**
     * Callers check the bounds first, because charAt would throw past the end.
     */
    private static boolean hexRun(String text, int start) {
        for (int i = start; i < start + 6; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) return false;
        }
        return true;
    }

    /**
     * Only code points from ESCAPE_BASE to ESCAPE_BASE+0xFFFF shift back; markers and normal text
     * keep their glyph.
     */
    private static FormattedText.StyledGlyph restore(FormattedText.StyledGlyph glyph) {
        int original = glyph.codePoint() - ESCAPE_BASE;
        return original < 0 || original > 0xFFFF ? glyph
                : new FormattedText.StyledGlyph(original, glyph.rgb(),
                glyph.legacyColorChar(), glyph.decorations());
    }

    private static FormattedText restore(FormattedText text) {
        List<FormattedText.StyledGlyph> glyphs = new java.util.ArrayList<>(text.length());
        for (FormattedText.StyledGlyph glyph : text.glyphs()) glyphs.add(restore(glyph));
        return new FormattedText(glyphs);
    }

    /**
     * Undoes escape on a raw click value by shifting every plane-16 code point back.
     */
    private static String restore(String value) {
        StringBuilder out = new StringBuilder(value.length());
        value.codePoints().forEach(cp -> out.appendCodePoint(
                cp >= ESCAPE_BASE && cp <= Character.MAX_CODE_POINT ? cp - ESCAPE_BASE : cp));
        return out.toString();
    }

    /**
     * Only an object in braces, or an array whose first inner character is {, [ or a quote, is
     * tried, so text like [Admin] never reaches the serializer; failures and empty results give
     * null, meaning treat the line as markup.
     */
    private static BaseComponent[] json(String line) {
        String trimmed = line == null ? "" : line.trim();
        boolean object = trimmed.startsWith("{") && trimmed.endsWith("}");
        boolean array = false;
        if (trimmed.length() > 1 && trimmed.startsWith("[") && trimmed.endsWith("]")) {
            String inner = trimmed.substring(1).trim();
            array = !inner.isEmpty() && "{[\"".indexOf(inner.charAt(0)) >= 0;
        }
        if (!object && !array) return null;
        try {
            BaseComponent[] parsed = ComponentSerializer.parse(trimmed);
            return parsed == null || parsed.length == 0 ? null : parsed;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /**
     * The marker index is size minus one because tag appends only on success. After MAX_TAGS tags,
     * or when a < opens no valid tag, the < is copied literally; escaped < units are shifted and
     * never match.
     */
    private static Scan scan(String line) {
        String text = line == null ? "" : line;
        StringBuilder out = new StringBuilder(text.length());
        List<Tag> tags = new java.util.ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<' && tags.size() < MAX_TAGS) {
                int consumed = tag(text, i, tags);
                if (consumed > 0) {
                    out.appendCodePoint(MARKER_BASE + tags.size() - 1);
                    i += consumed;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return new Scan(out.toString(), tags);
    }

    /**
     * Returns the number of characters consumed and appends a Tag, or returns 0 and appends
     * nothing. A quoted value may contain >: <click:run_command:'/say a>b'> is consumed whole,
     * while an unquoted value stops at the first >.
     */
    private static int tag(String text, int start, List<Tag> tags) {
        String rest = text.substring(start);
        String lower = rest.toLowerCase(Locale.ROOT);
        if (lower.startsWith("</click>")) {
            tags.add(new Tag(false, true, null, null));
            return 8;
        }
        if (lower.startsWith("</hover>")) {
            tags.add(new Tag(false, false, null, null));
            return 8;
        }

        boolean click = lower.startsWith("<click:");
        boolean hover = lower.startsWith("<hover:");
        if (!click && !hover) return 0;
        int colon = rest.indexOf(':', 7);
        if (colon < 0) return 0;
        String action = rest.substring(7, colon).trim().toLowerCase(Locale.ROOT);
        int valueStart = colon + 1;
        String value;
        int end;
        if (valueStart < rest.length() && (rest.charAt(valueStart) == '\''
                || rest.charAt(valueStart) == '"')) {
            char quote = rest.charAt(valueStart);
            int close = rest.indexOf(quote, valueStart + 1);
            // A quoted value must be closed directly before the tag's '>'.
            if (close < 0 || close + 1 >= rest.length() || rest.charAt(close + 1) != '>') return 0;
            value = rest.substring(valueStart + 1, close);
            end = close + 2;
        } else {
            int close = rest.indexOf('>', valueStart);
            if (close < 0) return 0;
            value = rest.substring(valueStart, close);
            end = close + 1;
        }

        if (click) {
            ClickEvent.Action clickAction;
            switch (action) {
                case "run_command" -> clickAction = ClickEvent.Action.RUN_COMMAND;
                case "suggest_command" -> clickAction = ClickEvent.Action.SUGGEST_COMMAND;
                case "open_url" -> clickAction = ClickEvent.Action.OPEN_URL;
                case "copy_to_clipboard" -> clickAction = ClickEvent.Action.COPY_TO_CLIPBOARD;
                default -> clickAction = null;
            }
            ClickEvent.Action kind = clickAction;
            if (kind == null) return 0;
            // open_url needs the whole value to be http or https plus non-space characters;
            // otherwise the tag stays literal text.
            if (kind == ClickEvent.Action.OPEN_URL && !value.matches("(?i)https?://\\S+")) return 0;
            tags.add(new Tag(true, true, new ClickEvent(kind, restore(value)), null));
            return end;
        }

        // Only show_text is recognized; a literal backslash-n in the value becomes a line break
        // before the tooltip is formatted.
        if (!action.equals("show_text")) return 0;
        HoverEvent event = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                SpigotComponents.of(restore(TextFormatter.parse(value.replace("\\n", "\n")))));
        tags.add(new Tag(true, false, null, event));
        return end;
    }
}
