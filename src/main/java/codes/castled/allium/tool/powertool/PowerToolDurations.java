package codes.castled.allium.tool.powertool;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Duration parsing and formatting for power tools.
 *
 * <p>A duration is a sequence of {@code <number><unit>} groups, e.g. {@code 1h30m},
 * {@code 45s}, {@code 500ms}. A bare number is read as seconds ({@code 5} means five
 * seconds). The internal unit of account is milliseconds, with one tick counted as
 * 50 ms.
 */
public final class PowerToolDurations {
	/**
	 * "ms" is listed before "m" so "500ms" is not read as 500 minutes followed by a stray "s".
	 */
	private static final Pattern TOKEN = Pattern.compile("(\\d+)(ms|s|m|h|d|t)");
	private static final Pattern PLAIN_NUMBER = Pattern.compile("^\\d+$");

	private PowerToolDurations() {}

	/**
	 * Parses a duration into milliseconds.
	 *
	 * @throws IllegalArgumentException when the text is neither a plain number nor a
	 *         well-formed sequence of duration tokens
	 */
	public static long parseMillis(@Nullable String raw) {
		if (raw == null || raw.isBlank()) {
			return 0L;
		}
		String text = raw.trim().toLowerCase(java.util.Locale.ROOT);
		if (PLAIN_NUMBER.matcher(text).matches()) {
			// Bare numbers are seconds.
			return Math.multiplyExact(Long.parseLong(text), 1000L);
		}
		Matcher matcher = TOKEN.matcher(text);
		int cursor = 0;
		long total = 0L;
		while (matcher.find()) {
			// A gap between tokens means unrecognised text, e.g. "1h x30m" is rejected.
			if (matcher.start() != cursor) {
				throw new IllegalArgumentException("invalid duration '" + raw + "'");
			}
			long amount = Long.parseLong(matcher.group(1));
			long unitMillis = switch (matcher.group(2)) {
				case "ms" -> 1L;
				case "t" -> 50L;
				case "s" -> 1000L;
				case "m" -> 60_000L;
				case "h" -> 3_600_000L;
				case "d" -> 86_400_000L;
				default -> throw new IllegalArgumentException("invalid unit in '" + raw + "'");
			};
			total = Math.addExact(total, Math.multiplyExact(amount, unitMillis));
			cursor = matcher.end();
		}
		// Trailing text after the last token, or text with no tokens at all, is rejected.
		if (cursor != text.length()) {
			throw new IllegalArgumentException("invalid duration '" + raw + "'");
		}
		return total;
	}

	/** Ticks are derived from millis; positive sub-tick durations round up to one tick. */
	public static long millisToTicks(long millis) {
		if (millis <= 0L) {
			return 0L;
		}
		// Rounds up, e.g. 120 ms gives (120+49)/50 = 3 ticks and 1 ms gives 1 tick.
		return Math.max(1L, (millis + 49L) / 50L);
	}

	/** Compact human-readable form of a millisecond duration. */
	public static String formatMillis(long millis) {
		if (millis <= 0L) {
			return "0s";
		}
		if (millis < 1000L) {
			return millis + "ms";
		}
		if (millis < 60_000L) {
			long seconds = millis / 1000L;
			long rem = millis % 1000L;
			if (rem == 0L) {
				return seconds + "s";
			}
			// Sub-minute values with a fraction show one decimal, e.g. 1500 gives "1.5s"; 1250 may
			// round to "1.2s" or "1.3s", so the output does not round-trip through parseMillis.
			return String.format(java.util.Locale.ROOT, "%.1fs", millis / 1000.0);
		}
		// At a minute or more, leftover millis are dropped and seconds appear only under an hour,
		// e.g. 3,661,000 gives "1h1m".
		long hours = millis / 3_600_000L;
		long minutes = (millis % 3_600_000L) / 60_000L;
		long seconds = (millis % 60_000L) / 1000L;
		StringBuilder out = new StringBuilder();
		if (hours > 0L) {
			out.append(hours).append('h');
		}
		if (minutes > 0L) {
			out.append(minutes).append('m');
		}
		if (seconds > 0L && hours == 0L) {
			out.append(seconds).append('s');
		}
		return out.toString();
	}

	public static String formatTicks(long ticks) {
		if (ticks <= 0L) {
			return "0t";
		}
		// Whole seconds are shown in seconds, e.g. 40 ticks gives "2s"; otherwise ticks, e.g. 30
		// gives "30t".
		if (ticks % 20L == 0L) {
			return (ticks / 20L) + "s";
		}
		return ticks + "t";
	}
}
