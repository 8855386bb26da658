package codes.castled.allium.tool.powertool;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Pure security / validation helpers for PowerTools (unit-testable without Bukkit).
 */
public final class PowerToolSecurity {

    /** Allowed characters for a stored tool name. */
    private static final Pattern TOOL_ID = Pattern.compile("^[a-z0-9_]{2,48}$");

    /** Target selectors that must be blocked when {@code block-selectors} is true. */
    private static final Pattern SELECTOR = Pattern.compile("(?<!\\S)@[aeprs](\\[[^\\]]*\\])?",
            Pattern.CASE_INSENSITIVE);

    /** Placeholder tokens like {@code {player}} we allow in console commands. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z0-9_]+)\\}");

    /** Placeholder keys supported at execution time. */
    public static final Set<String> ALLOWED_PLACEHOLDERS = Set.of(
            "player", "uuid", "world",
            "x", "y", "z", "yaw", "pitch",
            "hand", "item",
            "target", "target_uuid",
            "block_x", "block_y", "block_z", "block_type");

    private PowerToolSecurity() {
    }

    /**
     * Trims before matching, so "  ab  " passes; callers should store the normalized form, since
     * this does not lowercase.
     */
    public static boolean isValidToolName(@Nullable String name) {
        return name != null && TOOL_ID.matcher(name.trim()).matches();
    }

    /**
     * Does not validate, so run isValidToolName on the result; "My-Tool" becomes "my_tool", which
     * then matches the id pattern.
     */
    public static String normalizeToolName(String name) {
        return name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /** Trim the command and strip all leading slashes. */
    public static String cleanCommand(String raw) {
        String c = raw.trim();
        // Trims again after each slash, so "/ /tp" ends as "tp"; an all-slash input ends empty.
        while (c.startsWith("/")) {
            c = c.substring(1).trim();
        }
        return c;
    }

    public static boolean containsSelectors(@Nullable String command) {
        return command != null && SELECTOR.matcher(command).find();
    }

    /**
     * Check a console-dispatched command against the allowlist.
     *
     * @param allowlist vanilla/namespaced command labels, e.g. {@code allium:}, {@code minecraft:tp}
     * @return true if the root label matches an allowed entry
     */
    public static boolean isConsoleCommandAllowed(@Nullable String command, Collection<String> allowlist) {
        if (command == null || command.isBlank() || allowlist == null || allowlist.isEmpty()) {
            return false;
        }
        String cleaned = cleanCommand(command);
        if (cleaned.isEmpty()) {
            return false;
        }
        int space = cleaned.indexOf(' ');
        // Only the first word is checked, so arguments are never matched against the allowlist;
        // "minecraft:tp @a" has root "minecraft:tp".
        String root = (space >= 0 ? cleaned.substring(0, space) : cleaned).toLowerCase(Locale.ROOT);
        for (String raw : allowlist) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // Entries get the same slash-stripping and lowercasing as the command, so
            // "/Minecraft:TP" in config matches "minecraft:tp".
            String allowed = cleanCommand(raw).toLowerCase(Locale.ROOT);
            if ("*".equals(allowed)) {
                return true;
            }
            // An entry ending in ':' admits every root with that prefix; bare labels without a
            // namespace only match exactly.
            if (allowed.endsWith(":")) {
                // namespace wildcard, e.g. allium: or minecraft:
                if (root.startsWith(allowed)) {
                    return true;
                }
            } else if (root.equals(allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the first placeholder key referenced in {@code text} that is not in {@link #ALLOWED_PLACEHOLDERS}.
     *
     * @return unknown key name (without braces), or null if all placeholders are known
     */
    @Nullable
    public static String firstUnknownPlaceholder(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        // Keys containing uppercase or '-' never match the pattern, so they are never reported as
        // unknown.
        while (m.find()) {
            String key = m.group(1);
            if (!ALLOWED_PLACEHOLDERS.contains(key)) {
                return key;
            }
        }
        return null;
    }

    /** Replace {@code {key}} tokens with non-null values from {@code values} (other tokens untouched). */
    public static String applyPlaceholders(String template, Map<String, String> values) {
        // Returns template unchanged, including null, when there is nothing to substitute.
        if (template == null || template.isEmpty() || values.isEmpty()) {
            return template;
        }
        String out = template;
        // Replacement is plain text and runs once per key in map order, so a value containing
        // another "{key}" token may be expanded by a later entry.
        for (var e : values.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            String token = "{" + e.getKey() + "}";
            out = out.replace(token, e.getValue());
        }
        return out;
    }
}
