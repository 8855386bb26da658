/*
 * Parses time command arguments into one of four actions (query, set, add or pause), each with a
 * tick value, an optional world selector and an optional explicit pause state. It also formats a
 * world time as ticks plus a clock reading. Set values accept named times, 12- and 24-hour clock
 * strings, or tick counts. Clock strings are shifted so that 06:00 is tick 0, and formatTime
 * applies the reverse shift. Add values accept only tick counts.
 */
package codes.castled.allium.essentials;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

public final class WorldTimeParser {

    public static final long DAY_TICKS = 24_000L;
    /**
     * 2,400,000 ticks, the upper bound for both add amounts and raw tick counts given to set.
     */
    public static final long MAX_ADD_TICKS = 100 * DAY_TICKS;

    private WorldTimeParser() {
    }

    public static Optional<ParsedTimeCommand> parseTimeCommand(String[] args) {
        if (args == null || args.length == 0) {
            // With no arguments the result is a query with no world selector.
            return Optional.of(new ParsedTimeCommand(Action.QUERY, 0L, null, null));
        }
        String first = args[0].toLowerCase(Locale.ROOT);
        if ("pause".equals(first) || "freeze".equals(first) || "unpause".equals(first)) {
            return parsePause(first, args);
        }
        if ("set".equals(first)) {
            if (args.length < 2 || args.length > 3) {
                return Optional.empty();
            }
            OptionalLong ticks = parseTimeTicks(args[1]);
            if (ticks.isEmpty()) {
                return Optional.empty();
            }
            String world = args.length == 3 ? args[2] : null;
            return Optional.of(new ParsedTimeCommand(Action.SET, ticks.getAsLong(), world, null));
        }
        if ("add".equals(first)) {
            if (args.length < 2 || args.length > 3) {
                return Optional.empty();
            }
            OptionalLong delta = parseAddTicks(args[1]);
            if (delta.isEmpty()) {
                return Optional.empty();
            }
            String world = args.length == 3 ? args[2] : null;
            return Optional.of(new ParsedTimeCommand(Action.ADD, delta.getAsLong(), world, null));
        }
        // Without a verb, "<time> [world]" sets the time, and a single word that is not a time
        // becomes the world to query.
        if (args.length <= 2) {
            OptionalLong ticks = parseTimeTicks(args[0]);
            if (ticks.isPresent()) {
                String world = args.length == 2 ? args[1] : null;
                return Optional.of(new ParsedTimeCommand(Action.SET, ticks.getAsLong(), world, null));
            }
            // A lone argument that looks like a broken number or clock, such as "25:00", "-5" or
            // "9x", is rejected instead of being read as a world name.
            if (args.length == 1 && !looksLikeFailedNumberOrClock(args[0])) {
                return Optional.of(new ParsedTimeCommand(Action.QUERY, 0L, args[0], null));
            }
        }
        return Optional.empty();
    }

    private static Optional<ParsedTimeCommand> parsePause(String verb, String[] args) {
        if ("unpause".equals(verb)) {
            if (args.length > 2) {
                return Optional.empty();
            }
            // unpause always carries FALSE as the pause state and takes an optional world.
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, args.length == 2 ? args[1] : null, Boolean.FALSE));
        }
        if (args.length == 1) {
            // pause or freeze alone leaves the pause state null, leaving the choice to the caller.
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, null, null));
        }
        if (args.length == 2) {
            // With two arguments, the second is an on/off word if it parses as one; otherwise it
            // is taken as a world selector.
            Boolean explicit = parseOnOff(args[1]);
            if (explicit != null) {
                return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, null, explicit));
            }
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, args[1], null));
        }
        if (args.length == 3) {
            // With three arguments the on/off word is required in second place and the world comes
            // third.
            Boolean explicit = parseOnOff(args[1]);
            if (explicit == null) {
                return Optional.empty();
            }
            return Optional.of(new ParsedTimeCommand(Action.PAUSE, 0L, args[2], explicit));
        }
        return Optional.empty();
    }

    private static Boolean parseOnOff(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "on", "true", "enable" -> Boolean.TRUE;
            case "off", "false", "disable" -> Boolean.FALSE;
            default -> null;
        };
    }

    public static OptionalLong parseTimeTicks(String raw) {
        if (raw == null || raw.isBlank()) {
            return OptionalLong.empty();
        }
        String lower = raw.trim().toLowerCase(Locale.ROOT);

        // Named times are direct tick values. For example, noon is 6000 and midnight is 18000,
        // matching the clock mapping below.
        Long named = switch (lower) {
            case "day", "morning" -> 1_000L;
            case "noon", "midday" -> 6_000L;
            case "afternoon" -> 9_000L;
            case "sunset", "dusk" -> 12_000L;
            case "night" -> 13_000L;
            case "midnight" -> 18_000L;
            case "sunrise", "dawn" -> 23_000L;
            default -> null;
        };
        if (named != null) {
            return OptionalLong.of(named);
        }

        // The am/pm check runs before the colon check, so "6:30pm" goes to the 12-hour parser and
        // not to parseClock.
        if (lower.endsWith("am") || lower.endsWith("pm")) {
            return parseTwelveHourClock(lower);
        }

        if (lower.contains(":")) {
            return parseClock(lower);
        }

        // "1000t", "1000tick" and "1000ticks" all reduce to "1000". The digit check also rejects
        // signs, so negative values never reach parseLong.
        String digits = stripTicksSuffix(lower);
        if (digits.isEmpty() || !allDigits(digits)) {
            return OptionalLong.empty();
        }
        try {
            long ticks = Long.parseLong(digits);
            if (ticks < 0 || ticks > MAX_ADD_TICKS) {
                return OptionalLong.empty();
            }
            // Raw tick counts wrap within one day, so 30000 becomes 6000.
            return OptionalLong.of(ticks % DAY_TICKS);
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    public static OptionalLong parseAddTicks(String raw) {
        if (raw == null || raw.isBlank()) {
            return OptionalLong.empty();
        }
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        String digits = stripTicksSuffix(lower);
        if (digits.isEmpty() || !allDigits(digits)) {
            return OptionalLong.empty();
        }
        try {
            long ticks = Long.parseLong(digits);
            if (ticks < 0 || ticks > MAX_ADD_TICKS) {
                return OptionalLong.empty();
            }
            // Unlike set, add amounts are not wrapped, so 30000 stays 30000.
            return OptionalLong.of(ticks);
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    private static String stripTicksSuffix(String lower) {
        // Only one suffix is removed, so "5tt" leaves "5t", which the callers' digit check then
        // rejects.
        if (lower.endsWith("ticks")) {
            return lower.substring(0, lower.length() - 5);
        }
        if (lower.endsWith("tick")) {
            return lower.substring(0, lower.length() - 4);
        }
        if (lower.endsWith("t")) {
            return lower.substring(0, lower.length() - 1);
        }
        return lower;
    }

    private static OptionalLong parseTwelveHourClock(String lower) {
        boolean pm = lower.endsWith("pm");
        String body = lower.substring(0, lower.length() - 2);
        if (body.isEmpty()) {
            return OptionalLong.empty();
        }
        int hours;
        int minutes = 0;
        if (body.contains(":")) {
            String[] parts = body.split(":", -1);
            if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                return OptionalLong.empty();
            }
            if (!allDigits(parts[0]) || !allDigits(parts[1])) {
                return OptionalLong.empty();
            }
            try {
                hours = Integer.parseInt(parts[0]);
                minutes = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return OptionalLong.empty();
            }
        } else {
            if (!allDigits(body)) {
                return OptionalLong.empty();
            }
            try {
                hours = Integer.parseInt(body);
            } catch (NumberFormatException e) {
                return OptionalLong.empty();
            }
        }
        if (hours < 1 || hours > 12 || minutes < 0 || minutes > 59) {
            return OptionalLong.empty();
        }
        // 12am maps to hour 0, 12pm to 12 and 1pm to 13.
        int hour24 = (hours % 12) + (pm ? 12 : 0);
        // Minutes become ticks with rounding, so 30 minutes is 500 ticks and 1 minute is 17.
        long ticksFromMidnight = hour24 * 1000L + Math.round((double) minutes * 1000.0 / 60.0);
        // Subtracting 6000 makes 06:00 tick 0, and the double modulo keeps negative values in
        // range. 12am gives 0 - 6000, which becomes 18000, and 6:30pm gives 18500 - 6000 = 12500.
        long normalized = ((ticksFromMidnight - 6_000L) % DAY_TICKS + DAY_TICKS) % DAY_TICKS;
        return OptionalLong.of(normalized);
    }

    private static OptionalLong parseClock(String raw) {
        String[] parts = raw.split(":", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return OptionalLong.empty();
        }
        if (!allDigits(parts[0]) || !allDigits(parts[1])) {
            return OptionalLong.empty();
        }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                return OptionalLong.empty();
            }
            // Uses the same mapping as the 12-hour parser, so "00:00" gives 18000 and "18:00"
            // gives 12000.
            long ticksFromMidnight = hours * 1000L + Math.round((double) minutes * 1000.0 / 60.0);
            long normalized = ((ticksFromMidnight - 6_000L) % DAY_TICKS + DAY_TICKS) % DAY_TICKS;
            return OptionalLong.of(normalized);
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    public static String formatTime(long worldTime) {
        // The double modulo folds negative or very large world times into [0, 24000) before the
        // 6000-tick shift back to clock time.
        long normalized = ((worldTime % DAY_TICKS) + DAY_TICKS) % DAY_TICKS;
        // 1000 ticks becomes 7000, then 420 minutes, printed as "07:00". Rounding can reach 1440:
        // 17999 becomes 23999, which is 1439.94 minutes and rounds to 1440, so the final modulo
        // shows "00:00".
        long totalMinutes = Math.round(((normalized + 6_000L) % DAY_TICKS) * 60.0 / 1000.0) % 1440L;
        long hour = totalMinutes / 60L;
        long minute = totalMinutes % 60L;
        return String.format(Locale.ROOT, "%d ticks (%02d:%02d)", normalized, hour, minute);
    }

    private static boolean allDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean looksLikeFailedNumberOrClock(String raw) {
        // Catches inputs such as "12:", "-1" or "7x" that failed as times but clearly were not
        // meant as world names.
        return raw.contains(":") || raw.startsWith("-") || (!raw.isEmpty() && Character.isDigit(raw.charAt(0)));
    }

    public enum Action {
        QUERY,
        SET,
        ADD,
        PAUSE
    }

    /**
     * ticks is 0 for QUERY and PAUSE. pauseState is null except for unpause or an explicit on/off
     * word.
     */
    public record ParsedTimeCommand(Action action, long ticks, String worldSelector, Boolean pauseState) {
    }
}
