package codes.castled.allium.item.spec;

import java.util.ArrayList;
import java.util.List;

/**
 * The lexical rules shared by item specs and the texts that embed them (selector bodies, lore
 * lines, clear filters): double-quoted strings with {@code \"} and {@code \\} escapes, and
 * {@code [...]} / {@code {...}} groups, inside which separators do not split.
 */
public final class ItemSpecLexer {

    private ItemSpecLexer() {
    }

    /**
     * Splits on every separator outside quotes and groups. Empty parts are kept, so
     * {@code "a||b"} split on {@code |} gives three parts. Unbalanced quotes or brackets do not
     * throw here; the parser reports them.
     */
    public static List<String> splitTopLevel(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                int close = closingQuote(text, i);
                // An unclosed quote stops the scan, and everything from the last split on becomes
                // the final part, unsplit.
                if (close < 0) {
                    break;
                }
                i = close;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && depth > 0) {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The last part is always added: empty text gives one empty part, and a trailing separator
        // gives an empty last part.
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * True when the whole text is one quoted string: it opens with a quote whose closing quote is
     * the last character. {@code "a"|"b"} is not quoted as a whole.
     */
    public static boolean isQuoted(String text) {
        // In "a"|"b" the first closing quote is at index 2, not at the end, so the text is not
        // quoted.
        return text.length() >= 2 && text.charAt(0) == '"' && closingQuote(text, 0) == text.length() - 1;
    }

    /**
     * Strips the quotes of a quoted string and undoes its escapes ({@code \"} and {@code \\}, the
     * inverse of how kit capture quotes); any other text is returned as it is.
     */
    public static String unquote(String text) {
        if (!isQuoted(text)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            // Any escaped character is kept as itself, so \n inside the quotes becomes a plain n,
            // not a newline.
            if (c == '\\' && i + 1 < text.length() - 1) {
                out.append(text.charAt(++i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The index of the first {@code [} or {@code {} outside quotes, or -1. */
    public static int indexOfOpenGroup(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                i = closingQuote(text, i);
                // An unclosed quote hides everything after it, so no group is found.
                if (i < 0) {
                    return -1;
                }
            } else if (c == '[' || c == '{') {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index just past the group that opens at {@code open}, or -1 when it never closes. Quotes
     * inside the group are honoured; both bracket kinds nest.
     */
    static int endOfGroup(String text, int open) {
        // The opening bracket itself raises depth to 1, so the group ends when depth returns to 0.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                i = closingQuote(text, i);
                if (i < 0) {
                    return -1;
                }
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /** Whether every quote closes and every bracket is matched. */
    static boolean balanced(String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                i = closingQuote(text, i);
                if (i < 0) {
                    return false;
                }
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                // A closer before its opener fails at once: "a]b[" is unbalanced even though the
                // counts match.
                if (--depth < 0) {
                    return false;
                }
            }
        }
        return depth == 0;
    }

    /**
     * The index of the quote that closes the string opening at {@code open}, or -1 when it never
     * closes. An escaped character is skipped, so {@code \"} does not close the string.
     */
    private static int closingQuote(String text, int open) {
        for (int i = open + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the last character escapes nothing; no closing quote follows, so -1
            // is returned.
            if (c == '\\' && i + 1 < text.length()) {
                i++;
            } else if (c == '"') {
                return i;
            }
        }
        return -1;
    }
}
