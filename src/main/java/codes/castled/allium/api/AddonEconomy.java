package codes.castled.allium.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/// The economy capability of an addon connection, reached through [AddonConnection#economy()].
///
/// Amounts are plain doubles at this edge. Every operation answers false instead of throwing,
/// so an addon checks [#available()] or the result rather than catching.
public interface AddonEconomy {
    /// Whether Allium's economy is running and ready now.
    boolean available();

    /// Whether `player` holds at least `amount`.
    boolean has(UUID player, double amount);

    /// Take `amount` from `player`; false when it was not taken.
    boolean withdraw(UUID player, double amount);

    /// Give `amount` to `player`; false when it was not given.
    boolean deposit(UUID player, double amount);

    /// `amount` written for display.
    String format(double amount);

    /// The economy when none is available: every operation answers false, and amounts are
    /// still formatted, with two decimals.
    AddonEconomy UNAVAILABLE = new AddonEconomy() {
        @Override public boolean available() { return false; }
        @Override public boolean has(UUID player, double amount) { return false; }
        @Override public boolean withdraw(UUID player, double amount) { return false; }
        @Override public boolean deposit(UUID player, double amount) { return false; }
        @Override public String format(double amount) {
            // Non-finite input formats as zero, the same as the running economy's facade.
            return BigDecimal.valueOf(Double.isFinite(amount) ? amount : 0)
                    .setScale(2, RoundingMode.HALF_EVEN).toPlainString();
        }
    };
}
