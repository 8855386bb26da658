/*
 * Parses speed command arguments of the form [walk|fly] <speed|reset> [target] and maps a display
 * speed from 0 to 10 onto the 0 to 1 range used for Bukkit walk and fly speeds. parse checks the
 * layout and the speed value, then returns the target's argument index rather than its name.
 * toBukkitSpeed and formatSpeed are used afterwards to convert and print the value.
 */
package codes.castled.allium.essentials;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;

public final class SpeedSpecParser {

    public static final float DEFAULT_DISPLAY_SPEED = 1.0F;
    public static final float MAX_DISPLAY_SPEED = 10.0F;
    public static final float DEFAULT_BUKKIT_WALK_SPEED = 0.2F;
    public static final float DEFAULT_BUKKIT_FLY_SPEED = 0.1F;

    private SpeedSpecParser() {
    }

    public static Optional<ParsedSpeed> parse(String[] args) {
        if (args == null || args.length == 0 || args.length > 3) {
            return Optional.empty();
        }
        SpeedType explicitType = parseType(args[0]);
        // If the first argument is not a type word, it is read as the speed itself and
        // explicitType stays null.
        int speedIndex = explicitType == null ? 0 : 1;
        if (args.length <= speedIndex) {
            return Optional.empty();
        }
        String rawSpeed = args[speedIndex];
        boolean reset = "reset".equalsIgnoreCase(rawSpeed);
        Float parsedValue = reset ? Float.valueOf(DEFAULT_DISPLAY_SPEED) : parseDisplaySpeed(rawSpeed);
        if (parsedValue == null) {
            return Optional.empty();
        }
        // remaining counts the arguments after the speed. For ["fly","3","x"], speedIndex is 1,
        // remaining is 1 and targetIdx is 2. More than one leftover argument rejects the input.
        int remaining = args.length - (speedIndex + 1);
        if (remaining > 1) {
            return Optional.empty();
        }
        int targetIdx = remaining == 1 ? speedIndex + 1 : -1;
        return Optional.of(new ParsedSpeed(explicitType, parsedValue, reset, targetIdx));
    }

    public static SpeedType parseType(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "walk", "walking" -> SpeedType.WALK;
            case "fly", "flying" -> SpeedType.FLY;
            default -> null;
        };
    }

    public static Float parseDisplaySpeed(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            float value = Float.parseFloat(raw.trim());
            if (!Float.isFinite(value) || value < 0.0F || value > MAX_DISPLAY_SPEED) {
                return null;
            }
            // "-0" passes the range check because -0.0 is not less than 0.0. This comparison is
            // true for both zeros, so it always returns positive zero.
            return value == -0.0F ? 0.0F : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static float toBukkitSpeed(SpeedType type, float displaySpeed) {
        float clamped = Math.max(0.0F, Math.min(MAX_DISPLAY_SPEED, displaySpeed));
        float defaultMove = type == SpeedType.FLY ? DEFAULT_BUKKIT_FLY_SPEED : DEFAULT_BUKKIT_WALK_SPEED;
        float result;
        // Below 1 the speed scales linearly from 0 up to the default. From 1 to 10 it interpolates
        // from the default up to 1.0. For walking, 0.5 gives 0.1 and 5.5 gives a ratio of 0.5, so
        // 0.2 + 0.8 × 0.5 = 0.6.
        if (clamped < DEFAULT_DISPLAY_SPEED) {
            result = DEFAULT_DISPLAY_SPEED * clamped * defaultMove;
        } else {
            float ratio = (clamped - DEFAULT_DISPLAY_SPEED) / (MAX_DISPLAY_SPEED - DEFAULT_DISPLAY_SPEED);
            result = defaultMove + (1.0F - defaultMove) * ratio;
        }
        return Math.max(0.0F, Math.min(1.0F, result));
    }

    public static String formatSpeed(float value) {
        // Whole values print without decimals, so 2.0 gives "2". Other values round half-up to two
        // places and drop trailing zeros, so 1.5 gives "1.5".
        if (Math.abs(value - Math.rint(value)) < 0.00001D) {
            return Long.toString(Math.round(value));
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public enum SpeedType {
        WALK("Walk"),
        FLY("Fly");

        private final String displayName;

        SpeedType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * targetArgIdx is -1 when no target argument follows the speed.
     */
    public record ParsedSpeed(SpeedType explicitType, float displaySpeed, boolean reset,
                              int targetArgIdx) {
    }
}
