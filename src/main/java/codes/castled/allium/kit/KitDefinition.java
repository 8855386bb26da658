package codes.castled.allium.kit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One parsed {@code kits/<name>.yml} definition, validated on construction:
 * a usable kit name, a bounded non-negative cooldown, a non-negative decimal
 * {@code cost} string, and a non-empty bounded list of item specs.
 *
 * <p>{@code items} stores the raw item-spec strings (e.g.
 * {@code "diamond_sword --amount 1"}) rather than structured data.
 * {@code sourceFile} is the {@code kits/}-relative path used in replies and
 * diagnostics.
 */
public record KitDefinition(
    String name,
    boolean enabled,
    long cooldownSeconds,
    boolean oneTime,
    String cost,
    List<String> items,
    String sourceFile
) {

    /** Upper bound of {@code cooldown-seconds}: one year. */
    public static final long MAX_COOLDOWN_SECONDS = 31_536_000L;

    /** Upper bound of the kit {@code items} list. */
    public static final int MAX_ITEMS = 36;

    /** The default kit price, used when a file sets no cost. */
    public static final String ZERO_COST = "0.00";

    /**
     * Anchored digits with an optional one- or two-digit fraction: "5", "5.5" and "5.50" pass,
     * while "-1", "1e3", ".5" and "5.555" fail.
     */
    private static final Pattern DECIMAL_COST = Pattern.compile("^\\d+(\\.\\d{1,2})?$");

    public KitDefinition {
        name = KitNames.validate(name);
        if (cooldownSeconds < 0 || cooldownSeconds > MAX_COOLDOWN_SECONDS) {
            throw new IllegalArgumentException(
                "cooldownSeconds must be between 0 and " + MAX_COOLDOWN_SECONDS + ", got " + cooldownSeconds
            );
        }
        // The cost is stored only in canonical two-digit form, so "7" and "7.0" both become "7.00"
        // and compare equal as text.
        cost = normalizeCost(cost);
        Objects.requireNonNull(items, "items");
        if (items.isEmpty()) {
            throw new IllegalArgumentException("items must not be empty");
        }
        if (items.size() > MAX_ITEMS) {
            throw new IllegalArgumentException("items must have at most " + MAX_ITEMS + " entries");
        }
        // Copied only after the size checks, so the stored list is unmodifiable; a null element
        // makes this copy throw.
        items = List.copyOf(items);
        Objects.requireNonNull(sourceFile, "sourceFile");
    }

    /**
     * Validates raw {@code cost} text and returns the canonical stored form:
     * non-negative decimal with exactly two fractional digits, no scientific
     * notation. Input with more than two fractional digits is rejected.
     * Shared by the YAML loader and the definition constructor so every
     * construction path enforces one rule.
     */
    public static String normalizeCost(String rawCost) {
        if (rawCost == null) {
            throw new IllegalArgumentException("cost must not be null");
        }
        String trimmed = rawCost.trim();
        if (!DECIMAL_COST.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(
                "cost must be non-negative decimal text with at most 2 fractional digits (e.g. '0.00'), got '"
                    + rawCost + "'"
            );
        }
        // UNNECESSARY cannot throw here because the pattern already caps the fraction at two
        // digits; widening the pattern would turn extra digits into an ArithmeticException.
        return new BigDecimal(trimmed).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    /** True when this kit charges a price at claim time. */
    public boolean paid() {
        // Compared numerically, so "0.00" counts as free.
        return new BigDecimal(cost).compareTo(BigDecimal.ZERO) > 0;
    }

    /** Cooldown in milliseconds. */
    public long cooldownMillis() {
        // Cannot overflow for cooldowns up to MAX_COOLDOWN_SECONDS; a year is 31,536,000,000 ms.
        return Math.multiplyExact(cooldownSeconds, 1000L);
    }
}
