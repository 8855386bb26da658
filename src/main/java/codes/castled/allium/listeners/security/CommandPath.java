/*
 * Normalises typed command text and tests it against command rules. normalize and root reduce
 * input to a lowercase, single-spaced phrase without a leading slash. matches then compares that
 * phrase, with and without a namespace prefix, against a list of rules. suggestion and
 * completionStart rebuild the full phrase a tab completion would produce, so it can be checked the
 * same way.
 */
package codes.castled.allium.listeners.security;

import java.util.List;
import java.util.Locale;

public final class CommandPath {
    private CommandPath() {}

    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Only one leading slash is removed, so " /Foo   Bar " becomes "foo bar", while "//foo"
        // keeps one slash.
        String normalized = value.trim();
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public static String root(String phrase) {
        String normalized = normalize(phrase);
        int space = normalized.indexOf(' ');
        return space < 0 ? normalized : normalized.substring(0, space);
    }

    private static String withoutNamespace(String root) {
        // The colon is searched only in the first word, so "minecraft:give steve" gives "give
        // steve", but "give a:b" is returned unchanged.
        int colon = root(root).indexOf(':');
        return colon < 0 ? root : root.substring(colon + 1);
    }

    private static boolean isBranch(String phrase, String rule) {
        // The space check keeps "gamemodes" from counting as a branch of the rule "gamemode".
        return phrase.equals(rule) || phrase.startsWith(rule + " ");
    }

    public static boolean matches(List<String> rules, String phrase, boolean inspectOverlap) {
        String normalized = normalize(phrase);
        if (normalized.isEmpty()) {
            return false;
        }
        String plain = withoutNamespace(normalized);
        for (String rule : rules) {
            if (rule.equals("*")
                    || isBranch(normalized, rule)
                    || isBranch(plain, rule)
                    || (inspectOverlap && (isBranch(rule, normalized) || isBranch(rule, plain)))) {
                return true;
            }
        }
        return false;
    }

    public static String suggestion(String buffer, String completion, int tokenStart) {
        String prefix = buffer == null ? "" : buffer;
        // An out-of-range tokenStart falls back to the computed start; for buffer "/tp ste" that
        // start is 4, so completion "steve" yields "tp steve".
        int start = tokenStart >= 0 && tokenStart <= prefix.length() ? tokenStart : completionStart(prefix);
        // When the completion already begins with a slash and replaces the first word, it stands
        // for the whole command, so the buffer is dropped.
        if (start <= 1 && completion.startsWith("/")) {
            return normalize(completion);
        }
        return normalize(prefix.substring(0, start) + completion);
    }

    public static int completionStart(String buffer) {
        for (int index = buffer.length() - 1; index >= 0; index--) {
            if (Character.isWhitespace(buffer.charAt(index))) {
                return index + 1;
            }
        }
        // Without whitespace the token starts after a leading slash, or at 0 when there is none.
        return buffer.startsWith("/") ? 1 : 0;
    }
}
