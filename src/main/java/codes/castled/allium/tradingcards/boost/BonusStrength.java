package codes.castled.allium.tradingcards.boost;

import java.util.random.RandomGenerator;

public record BonusStrength(double low, double high) {

    public static final int MIN = 0;
    public static final int MAX = 100;

    /**
     * Low is kept non-negative and high never below low, so factor never decreases with strength.
     */
    public BonusStrength {
        low = Math.max(0, low);
        high = Math.max(low, high);
    }

    public static BonusStrength defaults() {
        return new BonusStrength(0.75, 1.25);
    }

    // Card scale and permission boosts keep their fixed amount.
    public static boolean rolls(BoostMechanism mechanism) {
        return mechanism != null && mechanism != BoostMechanism.CARD_SCALE && mechanism != BoostMechanism.CARD_PERMISSION;
    }

    // A fresh random strength in 0..100.
    public int roll(RandomGenerator random) {
        // Both ends are inclusive: nextInt(101) yields 0..100.
        return MIN + random.nextInt(MAX - MIN + 1);
    }

    // The strength whose factor is closest to 1, i.e. the base value.
    public int unrolled() {
        // With no spread every strength gives the same factor, so MAX is returned.
        if (high <= low) {
            return MAX;
        }
        // For 0.75..1.25, position is 0.5, so strength 50 gives factor 1.
        double position = (1 - low) / (high - low);
        return clamp((int) Math.round(position * MAX));
    }

    // A missing strength falls back to the base value.
    public int resolve(Integer strength) {
        return strength == null ? unrolled() : clamp(strength);
    }

    // The multiplier for a strength.
    public double factor(int strength) {
        return low + (high - low) * clamp(strength) / (double) MAX;
    }

    public double valueOf(BoostDefinition boost, Integer strength) {
        double amount = boost.amount();
        if (!rolls(boost.mechanism())) {
            return amount;
        }
        double factor = factor(resolve(strength));
        // Growing mechanisms scale only the bonus above 1: amount 1.2 with factor 1.25 gives 1.25.
        return boost.mechanism().growsFromOne() ? 1 + (amount - 1) * factor : amount * factor;
    }

    private static int clamp(int strength) {
        return Math.max(MIN, Math.min(MAX, strength));
    }
}
