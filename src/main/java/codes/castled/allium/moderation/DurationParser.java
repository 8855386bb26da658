package codes.castled.allium.moderation;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Durations typed by staff and players: one or more {@code <number><unit>} groups, such as
 * {@code 30m}, {@code 1d}, {@code 1h30m} or {@code 1500ms}, with units ms, s, m, h, d and w.
 *
 * <p>A bare number has no unit and does not parse here: callers that take plain seconds read them
 * first, and the others treat a leading digit as a mistyped duration.</p>
 */
public final class DurationParser {

    // "ms" is tried before "m", so "500ms" is not read as 500 minutes and a stray "s".
    private static final Pattern GROUP = Pattern.compile("(\\d{1,12})(ms|s|m|h|d|w)");

    /**
     * Static helpers only; never instantiated.
     */
    private DurationParser() {
    }

    /** @return the duration in milliseconds; empty when the text is not a positive duration */
    public static OptionalLong parseMillis(@Nullable String raw) {
        if (raw == null) {
            return OptionalLong.empty();
        }
        // Lower-casing lets "1H30M" parse like "1h30m".
        String text = raw.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return OptionalLong.empty();
        }
        // Example: "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms.
        Matcher matcher = GROUP.matcher(text);
        int cursor = 0;
        long total = 0L;
        try {
            while (matcher.find()) {
                // Text between groups, as in "1h x30m", is not a duration.
                if (matcher.start() != cursor) {
                    return OptionalLong.empty();
                }
                long unit = switch (matcher.group(2)) {
                    case "ms" -> 1L;
                    case "s" -> 1_000L;
                    case "m" -> 60_000L;
                    case "h" -> 3_600_000L;
                    case "d" -> 86_400_000L;
                    // Only "w" reaches here, since the pattern allows no other unit.
                    default -> 604_800_000L;
                };
                // At most 12 digits always fit a long, but times a unit they can overflow:
                // 999999999999w does, and becomes empty.
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
                cursor = matcher.end();
            }
        } catch (ArithmeticException overflow) {
            return OptionalLong.empty();
        }
        // Trailing text, or text with no group at all, is not a duration; neither is zero.
        if (cursor != text.length() || total <= 0L) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(total);
    }

    /** Whether the text starts with an ASCII digit, i.e. was probably meant as a duration. */
    public static boolean startsWithDigit(@Nullable String raw) {
        if (raw == null) {
            return false;
        }
        String text = raw.trim();
        // ASCII only; Character.isDigit would also accept digits from other scripts.
        return !text.isEmpty() && text.charAt(0) >= '0' && text.charAt(0) <= '9';
    }

    /**
     * Remaining time for people to read, in its two largest units: {@code 45s}, {@code 5m 12s},
     * {@code 1h 30m}, {@code 6d 23h}. Part of a second counts as a whole one, so time that is
     * still left never reads as {@code 0s}.
     */
    public static String formatRemaining(long millis) {
        if (millis <= 0L) {
            return "0s";
        }
        // Rounds up: 1,001 ms and 1,500 ms both give 2 s; 2,000 ms gives 2 s exactly.
        long seconds = millis / 1000L + (millis % 1000L == 0L ? 0L : 1L);
        // Example: 3,723 s splits into 0d, 1h, 2m, 3s and prints "1h 2m"; 86,460 s prints "1d", as
        // its hours are zero.
        long[] amounts = {seconds / 86_400L, seconds % 86_400L / 3_600L, seconds % 3_600L / 60L, seconds % 60L};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < amounts.length && shown < 2; i++) {
            if (amounts[i] == 0L) {
                // Once a larger unit is shown, a zero below it ends the text: "1h" not "1h 0m".
                if (shown > 0) {
                    break;
                }
                continue;
            }
            if (shown > 0) {
                out.append(' ');
            }
            out.append(amounts[i]).append(units[i]);
            shown++;
        }
        return out.toString();
    }
}
