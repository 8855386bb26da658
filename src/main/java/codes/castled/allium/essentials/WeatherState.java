/*
 * Parses weather command arguments <condition> [duration] [world] into a condition, an optional
 * duration in seconds and an optional world selector. With two arguments, the second counts as a
 * duration when it starts with a digit, optionally after a sign; otherwise it is taken as the
 * world. Condition holds the storm and thunder flags for each weather type.
 */
package codes.castled.allium.essentials;

import java.util.Locale;
import java.util.Optional;

public final class WeatherState {

    public static final int DEFAULT_DURATION_SECONDS = 300;
    public static final int MAX_DURATION_SECONDS = 1_000_000;

    private WeatherState() {
    }

    public static Optional<ParsedWeather> parse(String[] args) {
        if (args == null || args.length == 0 || args.length > 3) {
            return Optional.empty();
        }
        Condition condition = parseCondition(args[0]);
        if (condition == null) {
            return Optional.empty();
        }
        if (args.length == 1) {
            // A null duration and a null world selector mean neither was given.
            return Optional.of(new ParsedWeather(condition, null, null));
        }
        if (args.length == 2) {
            String second = args[1];
            // Because "-5" or "7x" count as numeric here, an out-of-range or malformed number
            // fails the whole parse instead of being taken as a world name.
            if (looksLikeNumeric(second)) {
                Integer duration = parseDurationSeconds(second);
                if (duration == null) {
                    return Optional.empty();
                }
                return Optional.of(new ParsedWeather(condition, duration, null));
            }
            return Optional.of(new ParsedWeather(condition, null, second));
        }
        // With three arguments the order is fixed: the second must be a valid duration and the
        // third is the world.
        Integer duration = parseDurationSeconds(args[1]);
        if (duration == null) {
            return Optional.empty();
        }
        return Optional.of(new ParsedWeather(condition, duration, args[2]));
    }

    public static Condition parseCondition(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "clear", "sun", "sunny" -> Condition.CLEAR;
            case "rain", "storm", "rainy" -> Condition.RAIN;
            case "thunder", "thunderstorm" -> Condition.THUNDER;
            default -> null;
        };
    }

    public static Integer parseDurationSeconds(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            int seconds = Integer.parseInt(raw.trim());
            // The accepted range is 1 to 1,000,000 seconds inclusive, so zero is rejected.
            if (seconds < 1 || seconds > MAX_DURATION_SECONDS) {
                return null;
            }
            return seconds;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean looksLikeNumeric(String raw) {
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        // Only the first character after an optional sign is checked. A lone "+" or "-" is not
        // numeric.
        int start = (raw.charAt(0) == '-' || raw.charAt(0) == '+') ? 1 : 0;
        if (start >= raw.length()) {
            return false;
        }
        return Character.isDigit(raw.charAt(start));
    }

    public enum Condition {
        /**
         * CLEAR sets neither flag, RAIN sets storm only, and THUNDER sets both.
         */
        CLEAR(false, false, "clear"),
        RAIN(true, false, "rain"),
        THUNDER(true, true, "thunder");

        private final boolean storm;
        private final boolean thunder;
        private final String displayName;

        Condition(boolean storm, boolean thunder, String displayName) {
            this.storm = storm;
            this.thunder = thunder;
            this.displayName = displayName;
        }

        public boolean storm() {
            return storm;
        }

        public boolean thunder() {
            return thunder;
        }

        public String displayName() {
            return displayName;
        }
    }

    public record ParsedWeather(Condition condition, Integer durationSeconds, String worldSelector) {
    }
}
