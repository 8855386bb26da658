package codes.castled.allium.placeholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Value formatting shared by the placeholder surfaces. Pure functions — they
 * touch no Bukkit state.
 */
public final class PlaceholderFormats {
    private static final String[] MONTHS =
            {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /** a plain 365-day year, no leap days. */
    private static final int[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final long TICKS_PER_DAY = 24_000L;
    private static final long TICKS_PER_HOUR = 1_000L;

    private PlaceholderFormats() {
    }

    /** {@code 12345.6} → {@code "12345.60"}: two decimals, no grouping. */
    public static String plain(BigDecimal amount) {
        // HALF_EVEN rounding: 2.005 → "2.00", 2.015 → "2.02".
        return amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString();
    }

    /** {@code 12345.6} → {@code "12345"}: integral, no grouping. */
    public static String fixed(BigDecimal amount) {
        // DOWN truncates toward zero: -3.9 → "-3".
        return amount.setScale(0, RoundingMode.DOWN).toPlainString();
    }

    /** {@code 1234567.8} → {@code "1,234,567.8"}: up to two decimals, grouped thousands. */
    public static String commas(BigDecimal amount) {
        // Locale.ROOT pins "," and "." as separators regardless of the server's default locale.
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return format.format(amount);
    }

    /** {@code 1234.5} → {@code "1.2k"}; larger magnitudes step to {@code M} and {@code B}. */
    public static String shortened(BigDecimal amount) {
        // Goes through double, so very large balances lose precision; only the one shown decimal
        // matters here.
        double value = amount.doubleValue();
        if (Math.abs(value) >= 1_000_000_000) {
            return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000);
        }
        if (Math.abs(value) >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000);
        }
        if (Math.abs(value) >= 1_000) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000);
        }
        // Below 1000 the value is truncated, e.g. 999.99 → "999".
        return fixed(amount);
    }

    /** {@code 21 → "21st"}, {@code 12 → "12th"}, {@code 13 → "13th"} — English ordinal suffixes. */
    public static String ordinal(int rank) {
        // 11–13 take "th" despite their last digit: 111 → "111th", 121 → "121st".
        int lastTwo = rank % 100;
        if (lastTwo >= 11 && lastTwo <= 13) {
            return rank + "th";
        }
        return switch (rank % 10) {
            case 1 -> rank + "st";
            case 2 -> rank + "nd";
            case 3 -> rank + "rd";
            default -> rank + "th";
        };
    }

    /**
     * the 12-hour world clock: 1000 ticks per hour with tick 0 at 06:00;
     * minutes are truncated to whole values.
     */
    public static String clock12(long worldTime) {
        long hours = hoursOf(worldTime);
        String half = hours >= 12 ? "PM" : "AM";
        long shown = hours % 12 == 0 ? 12 : hours % 12;
        return String.format(Locale.ROOT, "%d:%02d %s", shown, minutesOf(worldTime), half);
    }

    /** the 24-hour world clock, zero-padded to {@code HH:mm}. */
    public static String clock24(long worldTime) {
        return String.format(Locale.ROOT, "%02d:%02d", hoursOf(worldTime), minutesOf(worldTime));
    }

    /** full world time ÷ 24 000 gives the in-game day; day 0 is Jan 1, year 0. */
    public static String date(long fullTime) {
        // Negative full time is clamped to day 0. Example: 48 000 ticks is day 2, giving "Jan 3,
        // 0".
        long days = Math.max(0, fullTime) / TICKS_PER_DAY;
        long year = days / 365;
        int day = (int) (days % 365) + 1;
        int month = 0;
        // month stops at 11, so December absorbs the remaining days of the 365.
        while (month < 11 && day > DAYS_PER_MONTH[month]) {
            day -= DAYS_PER_MONTH[month];
            month++;
        }
        return MONTHS[month] + " " + day + ", " + year;
    }

    /** {@code 90061} → {@code "1d 1h 1m 1s"}: days through seconds, zero units dropped. */
    public static String duration(long seconds) {
        // Zero and negative durations both render "0s", never an empty string.
        if (seconds <= 0) {
            return "0s";
        }
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long secs = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) {
            out.append(days).append("d ");
        }
        if (hours > 0) {
            out.append(hours).append("h ");
        }
        if (minutes > 0) {
            out.append(minutes).append("m ");
        }
        if (secs > 0) {
            out.append(secs).append('s');
        }
        return out.toString().trim();
    }

    /** the two leading units of {@link #duration}: {@code "1d 1h"}. */
    public static String durationShort(long seconds) {
        String[] parts = duration(seconds).split(" ");
        // Only the two largest present units are kept: 90061 → "1d 1h", 3601 → "1h 1s".
        return parts.length <= 2 ? String.join(" ", parts) : parts[0] + " " + parts[1];
    }

    /** hour of day with tick 0 at 06:00 — tick 6000 is noon, tick 12000 is 18:00. */
    private static long hoursOf(long worldTime) {
        // floorMod keeps negative world times in range. Example: tick 18 000 → 18 + 6 = 24 → hour
        // 0, midnight.
        return (Math.floorMod(worldTime, TICKS_PER_DAY) / TICKS_PER_HOUR + 6) % 24;
    }

    /** minute of hour: an hour is 1000 ticks and a minute is 1000/60 tick. */
    private static long minutesOf(long worldTime) {
        // Example: tick 6500 → 500 ticks into the hour → 30 minutes.
        return Math.floorMod(worldTime, TICKS_PER_HOUR) * 60 / TICKS_PER_HOUR;
    }
}
