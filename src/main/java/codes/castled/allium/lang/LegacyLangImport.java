package codes.castled.allium.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Converts the messages of a legacy <tt>lang.yml</tt> into entries for the recode's
 * <tt>lang/&lt;locale&gt;.yml</tt>.
 * <p>
 * Only the keys in {@link #MAPPINGS} are converted; every other message key is listed as unmapped. The
 * conversion writes nothing and reads no file: it is given the legacy document and a lookup of the
 * recode's defaults, and returns the converted entries and a report of what was dropped or needs a look.
 */
public final class LegacyLangImport {

    /**
     * A converted message, with the notes raised while converting it.
     */
    public record Entry(String legacyKey, String key, String text,
                        @Nullable String sound, @Nullable Double volume, @Nullable Double pitch,
                        List<String> notes) {
        /**
         * Copied so an Entry cannot be changed after it is built, whatever list the caller passes
         * in.
         */
        public Entry { notes = List.copyOf(notes); }
    }

    /**
     * What the conversion produced, the legacy keys it has no mapping for, and anything that was dropped.
     */
    public record Report(List<Entry> entries, List<String> unmapped, List<String> notes) {
        /**
         * All three lists are copied, so a Report stays fixed once returned.
         */
        public Report { entries = List.copyOf(entries); unmapped = List.copyOf(unmapped); notes = List.copyOf(notes); }
    }

    /**
     * A legacy key the recode keeps, its new name, and the placeholders that are renamed on the way,
     * such as {@code {name}} to {@code {player}}.
     */
    public record Mapping(String legacyKey, String key, Map<String, String> placeholders) {
        public Mapping { placeholders = Map.copyOf(placeholders); }
    }

    private static final Map<String, String> NAME_TO_PLAYER = Map.of("{name}", "{player}");

    /**
     * Legacy key to recode key. Anything not here is not moved.
     */
    public static final List<Mapping> MAPPINGS = List.of(
            new Mapping("core-prefix", "prefix", Map.of()),

            new Mapping("no-permission", "error.no-permission", Map.of()),
            new Mapping("player-only-command", "error.player-only", Map.of()),
            new Mapping("console-only", "error.console-only", Map.of()),
            new Mapping("player-not-found", "error.player-not-found", NAME_TO_PLAYER),

            new Mapping("reload.reload-success", "core.reload-success", Map.of()),
            new Mapping("reload.reload-failure", "core.reload-failed", Map.of()),

            new Mapping("heal.self", "player.heal", Map.of()),
            new Mapping("heal.healed-other", "player.heal-other", NAME_TO_PLAYER),
            new Mapping("feed.self", "player.feed", Map.of()),
            new Mapping("feed.other", "player.feed-other", NAME_TO_PLAYER),
            new Mapping("fly.toggle", "player.fly-toggle", NAME_TO_PLAYER),
            new Mapping("god.toggle", "player.god-toggle", NAME_TO_PLAYER),
            new Mapping("gamemode.switch", "player.gamemode-self", Map.of()),
            new Mapping("gamemode.switch-other", "player.gamemode-other", NAME_TO_PLAYER),

            new Mapping("msg.sent", "messaging.sent", Map.of()),
            new Mapping("msg.received", "messaging.received", Map.of()),
            new Mapping("msg.reply", "messaging.no-reply-target", Map.of()));

    /** Legacy sections that are configuration and not messages, and so are never reported as unmapped. */
    private static final List<String> NOT_MESSAGES = List.of("version", "error-prefix", "styles", "unknown-locale");

    /**
     * Only these bracket names count as directives. Any other bracketed line, such as "[info] hi",
     * is kept as message text.
     */
    private static final List<String> DIRECTIVES = List.of("sound", "particle", "command",
            "actionbar", "title", "subtitle", "json");

    /** A {@code [tag] value} line; the value may also follow the tag name inside the brackets. */
    private static final Pattern DIRECTIVE = Pattern.compile("^\\[(\\w+)(?:]\\s*|\\s+)(.*?)]?\\s*$");

    /**
     * Matches only lower-case letters, underscore and hyphen inside braces. "{Player}" or "{0}" is
     * never reported as unfilled.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[a-z_-]+}");

    private LegacyLangImport() {}

    /**
     * Convert every legacy key Allium keeps. A key the recode has no mapping for is reported, not invented.
     * <p>
     * {@code recodeDefault} gives the recode's default for a key. A null return means the recode does
     * not have the key at all, which is noted and that message skipped.
     */
    public static Report convert(Map<String, ?> document, Function<String, String> recodeDefault) {
        // recodeDefault is not checked here. It is first called when a mapped key is present in
        // the document.
        Objects.requireNonNull(document, "document");
        // Insertion order keeps the unmapped list in the order the legacy document gives its keys.
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", document, flat);

        List<Entry> entries = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<String> mappedKeys = new ArrayList<>();

        // Entries come out in MAPPINGS order, not document order.
        for (Mapping mapping : MAPPINGS) {
            // Recorded before the presence and default checks, so a mapping that is skipped is
            // still never listed as unmapped.
            mappedKeys.add(mapping.legacyKey());
            if (!flat.containsKey(mapping.legacyKey())) continue;
            String fallback = recodeDefault.apply(mapping.key());
            if (fallback == null) {
                notes.add(mapping.legacyKey() + ": the recode has no " + mapping.key() + "; skipped");
                continue;
            }
            Entry entry = convertOne(mapping, flat.get(mapping.legacyKey()), fallback);
            entries.add(entry);
            entry.notes().forEach(note -> notes.add(mapping.legacyKey() + ": " + note));
        }

        List<String> unmapped = new ArrayList<>();
        for (String key : flat.keySet()) {
            if (mappedKeys.contains(key)) continue;
            // Matching on n + "." excludes "styles.x" but not a sibling key like "stylesheet".
            if (NOT_MESSAGES.stream().anyMatch(n -> key.equals(n) || key.startsWith(n + "."))) continue;
            unmapped.add(key);
        }
        return new Report(entries, unmapped, notes);
    }

    /**
     * Convert one message. {@code recodeDefault} is the recode's own default for the key; it decides
     * whether a leading {@code {prefix}} is kept and which placeholders are reported as unfilled.
     */
    static Entry convertOne(Mapping mapping, Object legacyValue, String recodeDefault) {
        List<String> notes = new ArrayList<>();

        List<String> lines = new ArrayList<>();
        // A list value is one line per element. Any other value becomes a single line via
        // String.valueOf.
        if (legacyValue instanceof List<?> list) {
            for (Object line : list) lines.add(String.valueOf(line));
        } else lines.add(String.valueOf(legacyValue));

        List<String> text = new ArrayList<>();
        String sound = null;
        Double volume = null;
        Double pitch = null;

        for (String line : lines) {
            // The line is trimmed only for matching; text lines are kept as written.
            Matcher directive = DIRECTIVE.matcher(line.trim());
            // A non-matching line yields "", which is not a directive, so it falls through as
            // text.
            String head = directive.matches() ? directive.group(1).toLowerCase(Locale.ROOT) : "";
            if (!DIRECTIVES.contains(head)) {
                text.add(line);
                continue;
            }
            if (!head.equals("sound")) {
                notes.add("dropped the [" + head + "] line; lang entries can only carry text and one sound");
                continue;
            }
            if (sound != null) {
                notes.add("dropped a second [sound] line");
                continue;
            }
            // "[sound] entity.player.levelup 1 0.5" gives parts ["entity.player.levelup", "1",
            // "0.5"]. An empty value splits to [""], which the blank check catches.
            String[] parts = directive.group(2).trim().split("\\s+");
            if (parts.length == 0 || parts[0].isBlank()) {
                notes.add("dropped an empty [sound] line");
                continue;
            }
            // The sound is kept even when the volume or pitch that follows is not a number.
            sound = normalizeSound(parts[0]);
            if (parts.length > 1) volume = number(parts[1], "volume", notes);
            if (parts.length > 2) pitch = number(parts[2], "pitch", notes);
            if (parts.length > 3) notes.add("ignored extra [sound] values after the pitch");
        }

        // Stripping after the join removes blank lines left at either end where directives were
        // dropped.
        String joined = String.join("\n", text).strip();
        // Tags are translated before placeholder renames, so renames only touch literal text.
        String converted = convertTags(joined, notes);
        for (Map.Entry<String, String> rename : mapping.placeholders().entrySet()) {
            converted = converted.replace(rename.getKey(), rename.getValue());
        }

        // Where the recode's own message starts with the prefix, the converted one does too.
        if (recodeDefault.startsWith("{prefix}") && !converted.contains("{prefix}")) {
            // A message left empty becomes "{prefix}" alone, not "{prefix} ".
            converted = converted.isEmpty() ? "{prefix}" : "{prefix} " + converted;
        }

        // Placeholders the recode's default does not use are reported rather than removed.
        List<String> unfilled = new ArrayList<>();
        Matcher placeholder = PLACEHOLDER.matcher(converted);
        while (placeholder.find()) {
            String name = placeholder.group();
            // {prefix} is never reported. Each other name is reported once, however often it
            // appears.
            if (!recodeDefault.contains(name) && !name.equals("{prefix}") && !unfilled.contains(name)) {
                unfilled.add(name);
            }
        }
        if (!unfilled.isEmpty()) {
            notes.add("uses " + String.join(", ", unfilled) + ", which Allium's own text for "
                    + mapping.key() + " does not; where Allium does not fill it, it shows as written");
        }

        return new Entry(mapping.legacyKey(), mapping.key(), converted, sound, volume, pitch, notes);
    }

    /**
     * Normalise a sound id. A dotted id without a namespace ({@code entity.player.levelup}) gets
     * {@code minecraft:}; a namespaced id is lower-cased; anything else is left as written.
     */
    static String normalizeSound(String id) {
        String trimmed = id.trim();
        // The namespace check comes first, so "my:thing.x" is only lower-cased and gets no
        // minecraft: prefix.
        if (trimmed.contains(":")) return trimmed.toLowerCase(Locale.ROOT);
        if (trimmed.contains(".")) return "minecraft:" + trimmed.toLowerCase(Locale.ROOT);
        return trimmed;
    }

    /**
     * The tag name must start with a letter, underscore or #, so text like "<3" or "a < b" is left
     * alone.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z_#][^<>]*)>");

    /**
     * Translate MiniMessage tags into & codes in place. Gradient, rainbow and hex tags are kept as they
     * are. A closing tag is dropped: & codes do not revert.
     */
    static String convertTags(String text, List<String> notes) {
        Matcher matcher = TAG.matcher(text);
        StringBuilder out = new StringBuilder();
        boolean sawClosing = false;
        List<String> unsupported = new ArrayList<>();

        while (matcher.find()) {
            boolean closing = !matcher.group(1).isEmpty();
            String body = matcher.group(2);
            String tag = body.toLowerCase(Locale.ROOT);
            String replacement;

            // This is checked before closing, so "</gradient>" and "</#ff0000>" are kept as well.
            if (tag.startsWith("gradient") || tag.startsWith("rainbow") || tag.startsWith("#")) {
                replacement = matcher.group();
            } else if (closing) {
                replacement = "";
                sawClosing = true;
            } else if (tag.equals("newline") || tag.equals("br")) {
                replacement = "\n";
            } else if (tag.startsWith("color:") || tag.startsWith("colour:") || tag.startsWith("c:")) {
                // "color:#ff0000" becomes "<#ff0000>". A named colour maps through CODES. An
                // unknown name is removed and reported by its full body.
                String colour = tag.substring(tag.indexOf(':') + 1);
                replacement = colour.startsWith("#") ? "<" + colour + ">" : CODES.getOrDefault(colour, "");
                if (replacement.isEmpty()) unsupported.add(body);
            } else if (CODES.containsKey(tag)) {
                replacement = CODES.get(tag);
            } else {
                // The recode reads & codes only; a tag left in would be printed in the message.
                replacement = "";
                // Reported by name only, so "click:run_command:/spawn" is listed as "click".
                unsupported.add(body.contains(":") ? body.substring(0, body.indexOf(':')) : body);
            }
            // quoteReplacement keeps a "$" or "\" in the replacement literal instead of being read
            // as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);

        if (sawClosing) {
            notes.add("closing MiniMessage tags were dropped; & codes do not revert, so check the colours");
        }
        if (!unsupported.isEmpty()) {
            notes.add("removed unsupported tags " + unsupported.stream().distinct().toList());
        }
        return out.toString();
    }

    /** Colour and decoration tag names to the & codes the recode reads. */
    private static final Map<String, String> CODES = codes();

    /**
     * "NaN" and "Infinity" parse without error but are rejected by the finite check, like any
     * non-number.
     */
    private static @Nullable Double number(String token, String what, List<String> notes) {
        try {
            double value = Double.parseDouble(token);
            if (Double.isFinite(value)) return value;
        } catch (NumberFormatException ignored) { }
        notes.add("the [sound] " + what + " '" + token + "' is not a number; left out, so the default applies");
        return null;
    }

    /**
     * Nested maps become dotted keys, for example heal: {self: x} becomes "heal.self". Null values
     * are left out entirely.
     */
    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> out) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> nested) flatten(key, nested, out);
            else if (entry.getValue() != null) out.put(key, entry.getValue());
        }
    }

    private static Map<String, String> codes() {
        Map<String, String> map = new LinkedHashMap<>();
        String[] names = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold",
                "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
        String digits = "0123456789abcdef";
        // The index picks the code in order: black is &0, gold (index 6) is &6, white is &f.
        for (int i = 0; i < names.length; i++) map.put(names[i], "&" + digits.charAt(i));
        map.put("grey", "&7");
        map.put("dark_grey", "&8");
        for (String tag : List.of("bold", "b")) map.put(tag, "&l");
        for (String tag : List.of("italic", "i", "em")) map.put(tag, "&o");
        for (String tag : List.of("underlined", "u")) map.put(tag, "&n");
        for (String tag : List.of("strikethrough", "st")) map.put(tag, "&m");
        for (String tag : List.of("obfuscated", "obf")) map.put(tag, "&k");
        map.put("reset", "&r");
        return map;
    }
}
