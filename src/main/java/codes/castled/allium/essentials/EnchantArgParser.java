package codes.castled.allium.essentials;

import java.util.Optional;
import java.util.function.Predicate;

public final class EnchantArgParser {

    public static final int MAX_LEVEL = 255;

    private EnchantArgParser() {
    }

    /**
     * Parses the argument layout for {@code /enchant}.
     * <p>
     * Supported layouts:
     * <ol>
     *   <li>2-arg: {@code <enchantment> <level>}</li>
     *   <li>3-arg: {@code <enchantment> <level> <target>}</li>
     *   <li>3-arg: {@code <target> <enchantment> <level>}</li>
     * </ol>
     * The 3-arg layouts are told apart using the enchantment and visible-player predicates.
     * Levels are validated to the inclusive range {@code [0, 255]}.
     */
    public static Optional<ParsedEnchant> parse(String[] args,
                                                Predicate<String> isEnchantment,
                                                Predicate<String> isVisiblePlayer) {
        // Only two or three arguments are accepted; a null array or any other count yields empty
        // rather than an exception.
        if (args == null || args.length < 2 || args.length > 3) {
            return Optional.empty();
        }

        if (args.length == 2) {
            // With two arguments the first is taken as the enchantment without testing it, and the
            // second must be a level in [0, 255].
            Integer level = parseLevel(args[1]);
            if (level == null) {
                return Optional.empty();
            }
            return Optional.of(new ParsedEnchant(args[0], level, null));
        }

        // Every classification is computed up front so the layout tests below can combine them
        // freely; the predicates therefore run on all three tokens every time.
        boolean firstIsEnchant = isEnchantment.test(args[0]);
        boolean secondIsEnchant = isEnchantment.test(args[1]);
        boolean firstIsPlayer = isVisiblePlayer.test(args[0]);
        boolean thirdIsPlayer = isVisiblePlayer.test(args[2]);
        Integer secondAsLevel = parseLevel(args[1]);
        Integer thirdAsLevel = parseLevel(args[2]);

        // <enchantment> <level> <target>
        if (firstIsEnchant && secondAsLevel != null && (thirdAsLevel == null || !secondIsEnchant)) {
            return Optional.of(new ParsedEnchant(args[0], secondAsLevel, args[2]));
        }

        // Ambiguous: prefer <enchantment> <level> <target> unless the last arg is a level.
        if (!firstIsPlayer && firstIsEnchant || !secondIsEnchant || thirdAsLevel == null) {
            // Trailing token is neither a level nor a visible player, so it is still passed on as
            // the target name.
            if (secondAsLevel != null && thirdAsLevel == null && !thirdIsPlayer) {
                return Optional.of(new ParsedEnchant(args[0], secondAsLevel, args[2]));
            }
            if (thirdAsLevel != null) {
                // Reordered as target first: enchantment is args[1] and the level comes from
                // args[2].
                return Optional.of(new ParsedEnchant(args[1], thirdAsLevel, args[0]));
            }
            return Optional.empty();
        }

        // <target> <enchantment> <level>
        return Optional.of(new ParsedEnchant(args[1], thirdAsLevel, args[0]));
    }

    /**
     * Returns null for null, blank, non-integer or out-of-range input; surrounding whitespace is
     * ignored, so " 5 " gives 5.
     */
    public static Integer parseLevel(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(raw.trim());
            if (parsed < 0 || parsed > MAX_LEVEL) {
                return null;
            }
            return parsed;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Result of parsing an {@code /enchant} command line.
     *
     * @param enchantmentToken raw enchantment key, exactly as typed by the player.
     * @param level            requested level in {@code [0, 255]}.
     * @param targetName       target player's name, or {@code null} for the command sender.
     */
    public record ParsedEnchant(String enchantmentToken, int level, String targetName) {
    }
}
