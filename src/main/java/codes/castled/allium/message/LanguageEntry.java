/*
 * Parses one language-file value into chat text, optional action-bar text and an optional sound. A
 * plain string, a configuration section with text, actionbar, sound, volume and pitch keys, or a
 * list of lines is accepted, and anything else yields null. soundDeclared records whether the
 * source mentioned a sound at all, even one that parsed to none, so callers can tell an explicit
 * silence from an entry that says nothing about sound.
 */
package codes.castled.allium.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public record LanguageEntry(String text, String actionBar, MessageSoundSpec sound, boolean soundDeclared) {
    private static final String SOUND_PREFIX = "[sound]", ACTIONBAR_PREFIX = "[actionbar]";
    /**
     * These shorter constructors mark the sound as declared only when a non-null one is given.
     */
    public LanguageEntry(String text, MessageSoundSpec sound) { this(text, null, sound, sound != null); }
    public LanguageEntry(String text, String actionBar, MessageSoundSpec sound) { this(text, actionBar, sound, sound != null); }
    public static LanguageEntry read(Object raw) {
        if (raw instanceof String single) {
            // A single string starting with the action-bar tag becomes bar-only with empty text,
            // and a bare tag with nothing after it gives no bar either.
            if (isActionBarLine(single)) {
                String message = extractActionBar(single);
                return new LanguageEntry("", message.isEmpty() ? null : message, null);
            }
            return new LanguageEntry(single, null, null);
        }
        if (raw instanceof ConfigurationSection section) {
            // A section holding none of the three keys is not treated as an entry, so null is
            // returned and LanguageManager moves on to the next locale.
            if (!(section.contains("text") || section.contains("actionbar") || section.contains("sound")))
                return null;
            // A present but blank actionbar value is normalised to null so it behaves as if
            // undefined.
            String actionBar = section.contains("actionbar") ? section.getString("actionbar", "").trim() : null;
            return new LanguageEntry(section.getString("text", ""), actionBar == null || actionBar.isEmpty() ? null : actionBar,
                    sound(section.getString("sound"),
                            section.contains("volume") ? section.getDouble("volume") : null,
                            section.contains("pitch") ? section.getDouble("pitch") : null),
                    section.contains("sound"));
        }
        if (raw instanceof List<?> lines) {
            ArrayList<String> text = new ArrayList<>();
            String actionBar = null; boolean actionBarSeen = false;
            MessageSoundSpec sound = null; boolean soundSeen = false;
            for (Object item : lines) {
                // Non-string list items are skipped.
                if (!(item instanceof String line)) continue;
                if (line.startsWith(SOUND_PREFIX)) {
                    // Only the first sound line counts; later ones are dropped rather than added
                    // to the text, and the same holds for action-bar lines below.
                    if (soundSeen) continue; soundSeen = true;
                    // Sound line format is "[sound] id [pitch] [volume]", as the legacy importer
                    // writes it, e.g. "[sound] block.note_block.pling 1.2 0.5" gives pitch 1.2,
                    // volume 0.5; more than three tokens yields no sound but still counts as declared.
                    String[] parts = line.substring(SOUND_PREFIX.length()).trim().split("\\s+");
                    // An unparsable number leaves just that level null, and an empty remainder
                    // splits to one empty token, which sound() turns into no sound.
                    if (parts.length >= 1 && parts.length <= 3) sound = sound(parts[0],
                            parts.length == 3 ? number(parts[2]) : null, parts.length >= 2 ? number(parts[1]) : null);
                } else if (isActionBarLine(line)) {
                    if (actionBarSeen) continue; actionBarSeen = true;
                    String message = extractActionBar(line);
                    if (!message.isEmpty()) actionBar = message;
                } else text.add(line);
            }
            // The remaining lines join with newlines, so a list holding only tag lines gives empty
            // text.
            return new LanguageEntry(String.join("\n", text), actionBar, sound, soundSeen);
        }
        return null;
    }
    private static boolean isActionBarLine(String line) {
        // The tag matches case-insensitively and must be followed by whitespace or the end of the
        // line, so "[ActionBar] hi" counts but "[actionbar]hi" stays chat text.
        return line.length() >= ACTIONBAR_PREFIX.length()
                && line.regionMatches(true, 0, ACTIONBAR_PREFIX, 0, ACTIONBAR_PREFIX.length())
                && (line.length() == ACTIONBAR_PREFIX.length() || Character.isWhitespace(line.charAt(ACTIONBAR_PREFIX.length())));
    }
    private static String extractActionBar(String line) {
        return line.substring(ACTIONBAR_PREFIX.length()).trim();
    }
    private static Double number(String value) {
        // Infinity and NaN are rejected along with unparsable strings, so only finite levels pass.
        try { double result = Double.parseDouble(value); return Double.isFinite(result) ? result : null; }
        catch (NumberFormatException invalid) { return null; }
    }
    private static MessageSoundSpec sound(String id, Double volume, Double pitch) {
        // Blank ids and the words none or off, in any case, mean no sound; an id with a dot but no
        // colon gets the minecraft namespace, e.g. block.note_block.pling becomes
        // minecraft:block.note_block.pling.
        if (id == null || id.isBlank() || Set.of("none", "off").contains(id.trim().toLowerCase(Locale.ROOT))) return null;
        id = id.trim(); if (!id.contains(":") && id.contains(".")) id = "minecraft:" + id;
        return new MessageSoundSpec(id, volume, pitch);
    }
}
