package codes.castled.allium.worth;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * How much of a kind to sell.
 *
 * <p>A plain number is items, so {@code 10} sells ten. An {@code s} suffix counts stacks, so {@code 2s}
 * of a 64-stack item sells 128. {@code -} stops short, so {@code -10} keeps ten and sells the rest.
 * No amount, or zero, sells everything.
 */
public record SaleQuantity(int count, boolean stacks) {

    /** Every amount, leaving nothing behind. */
    public static final SaleQuantity ALL = new SaleQuantity(0, false);

    /** What a quantity resolves to. */
    public sealed interface Result permits Sell, NotEnough, MustStack { }

    /** This many items are sold. */
    public record Sell(int amount) implements Result { }

    /** The amount cannot be met from what is available. */
    public record NotEnough(int available) implements Result { }

    /** The item sells only in whole stacks, and the amount was not given in stacks. */
    public record MustStack(int stack) implements Result { }

    /**
     * A null input sells everything; the suffix is removed before the sign, so "-2s" keeps two
     * stacks.
     */
    public static SaleQuantity parse(@Nullable String raw) {
        if (raw == null) {
            return ALL;
        }

        String text = raw.trim().toLowerCase(Locale.ROOT);
        boolean stacks = text.endsWith("s");
        if (stacks) {
            text = text.substring(0, text.length() - 1);
        }

        boolean keep = text.startsWith("-");
        if (keep) {
            text = text.substring(1);
        }

        // At most seven digits keeps the number well inside int range, even after it is multiplied
        // by a stack size.
        if (text.isEmpty() || text.length() > 7 || !text.chars().allMatch(c -> c >= '0' && c <= '9')) {
            throw new IllegalArgumentException("amount must be a whole number, such as 10, -10 or 2s");
        }

        int count = Integer.parseInt(text);
        return new SaleQuantity(keep ? -count : count, stacks);
    }

    public boolean all() {
        return count == 0;
    }

    /** Resolves this against what the player holds. */
    public Result resolve(int available, int maxStack, boolean stacksOnly) {
        // A maximum stack size below one is treated as one, so the modulo further down never
        // divides by zero.
        int stackSize = Math.max(1, maxStack);

        // Stack-only items refuse a plain item count but accept zero, which means everything.
        if (stacksOnly && !stacks && count != 0) {
            return new MustStack(stackSize);
        }

        long amount = stacks ? (long) count * stackSize : count;
        // Zero or a negative count is taken from what is available, so -10 of 64 sells 54 and 0
        // sells 64.
        if (amount < 1) {
            amount += available;
        }

        // Items that sell only in whole stacks are rounded down to whole stacks
        if (stacksOnly) {
            amount -= amount % stackSize;
        }

        // An amount that is still not positive after adding what is available, such as keeping
        // more than is held, cannot be met.
        if (amount < 1 || amount > available) {
            return new NotEnough(available);
        }

        return new Sell((int) amount);
    }
}
