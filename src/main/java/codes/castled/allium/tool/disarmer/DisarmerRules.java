package codes.castled.allium.tool.disarmer;

/// Charge, cooldown, and break pacing for one disarmer.
///
/// `maxCharges` is the cap a disarmer recharges to (>= 1). `rechargeMillis` is the cooldown a
/// drained disarmer sits out. `perChargeBreakChance` is the break chance of a use while more
/// than one charge is left; `finalChargeBreakChance` applies to the use that spends the last
/// charge. Chances are probabilities in `[0, 1]`. Immutable.
///
/// @see DisarmerCharges
public record DisarmerRules(int maxCharges, long rechargeMillis, double perChargeBreakChance,
                            double finalChargeBreakChance) {

    /// A disarmer that never breaks: 3 charges, 120s recharge.
    public static final DisarmerRules NO_BREAK = new DisarmerRules(3, 120_000L, 0D, 0D);

    /// 3 charges, 120s recharge, 3% break chance per use, 5% on the final charge.
    public static final DisarmerRules LEGACY = new DisarmerRules(3, 120_000L, 0.03D, 0.05D);

    /// @throws IllegalArgumentException if `maxCharges < 1`, `rechargeMillis < 0`, or any
    ///   chance is outside `[0, 1]`
    public DisarmerRules {
        if (maxCharges < 1) {
            throw new IllegalArgumentException("maxCharges must be >= 1; got " + maxCharges);
        }
        if (rechargeMillis < 0) {
            throw new IllegalArgumentException("rechargeMillis must be >= 0; got " + rechargeMillis);
        }
        requireProbability(perChargeBreakChance, "perChargeBreakChance");
        requireProbability(finalChargeBreakChance, "finalChargeBreakChance");
    }

    /// The break chance for a use with `chargesBeforeUse` charges before the spend: the final
    /// charge takes `finalChargeBreakChance`, every earlier use `perChargeBreakChance`.
    ///
    /// @param chargesBeforeUse the charge count before the spend
    /// @return the probability that the use breaks the disarmer
    public double breakChance(final int chargesBeforeUse) {
        // Counts of 1 or less all take the final chance, so a zero or negative argument still
        // returns a valid probability.
        return chargesBeforeUse <= 1 ? this.finalChargeBreakChance : this.perChargeBreakChance;
    }

    /// @throws IllegalArgumentException if `value` is not finite or outside `[0, 1]`
    private static void requireProbability(final double value, final String name) {
        // Checking isFinite first rejects NaN, which would otherwise slip past both range
        // comparisons.
        if (!Double.isFinite(value) || value < 0D || value > 1D) {
            throw new IllegalArgumentException(name + " must be between 0 and 1; got " + value);
        }
    }
}
