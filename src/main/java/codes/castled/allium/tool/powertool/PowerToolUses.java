package codes.castled.allium.tool.powertool;

/**
 * Usage limits of a tool definition.
 * <p>
 * {@code max}: -1 = unlimited, 0 = normalized to -1 (unlimited), positive = limited uses.
 * {@code rechargeSeconds}: negative values are normalized to 0.
 */
public record PowerToolUses(int max, boolean consumeOnEmpty, int rechargeSeconds, boolean requireSingleItem, boolean bypassable) {

    /** Unlimited default for tools without explicit uses. */
    public static final PowerToolUses UNLIMITED = new PowerToolUses(-1, false, 0, false);

    /** Constructor that assumes bypassable = true. */
    public PowerToolUses(int max, boolean consumeOnEmpty, int rechargeSeconds, boolean requireSingleItem) {
        this(max, consumeOnEmpty, rechargeSeconds, requireSingleItem, true);
    }

    public PowerToolUses {
        // A stored 0 means unlimited; any negative other than -1 is kept as is and also counts as
        // unlimited through isLimited.
        if (max == 0) {
            max = -1; // normalize 0 → unlimited
        }
        if (rechargeSeconds < 0) {
            rechargeSeconds = 0;
        }
    }

    public boolean isLimited() {
        return max > 0;
    }

    public long rechargeMillis() {
        // Uses long arithmetic so large second counts do not overflow int; 90 seconds gives 90000.
        return rechargeSeconds * 1000L;
    }
}
