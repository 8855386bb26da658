/*
 * Immutable economy configuration: balance bounds, starting grant, minimum payment, three flags
 * and tax settings, validated on construction and reduced to a SHA-256 fingerprint.
 */
package codes.castled.allium.economy;

import java.util.Objects;

public record EconomySettings(Money starting, Money minimum, Money maximum, Money minimumPay,
        boolean offlinePay, boolean excludesIgnore, boolean defaultAcceptance, TaxSettings tax) {
    /**
     * The shorter forms default acceptance to true and tax to TaxSettings.disabled().
     */
    public EconomySettings(Money start, Money min, Money max, Money pay, boolean offline, boolean ignore) {
        this(start, min, max, pay, offline, ignore, true, TaxSettings.disabled());
    }

    public EconomySettings(Money start, Money min, Money max, Money pay,
            boolean offline, boolean ignore, boolean acceptance) {
        this(start, min, max, pay, offline, ignore, acceptance, TaxSettings.disabled());
    }

    public EconomySettings {
        Objects.requireNonNull(tax, "tax");
        // The bounds must bracket zero with minimum strictly below maximum. The starting grant
        // must lie between them, and minimum pay within 1..maximum. A null Money field fails here
        // with NullPointerException.
        if (minimum.minor() > 0 || maximum.minor() < 0 || minimum.compareTo(maximum) >= 0
                || starting.compareTo(minimum) < 0
                || starting.compareTo(maximum) > 0
                || minimumPay.minor() < 1 || minimumPay.compareTo(maximum) > 0)
            throw new IllegalArgumentException("invalid economy bounds or grant/minimum pay");
    }

    public static EconomySettings defaults() {
        return new EconomySettings(new Money(10_000), new Money(0), new Money(Money.HARD), new Money(1), true, true);
    }

    public String fingerprint() {
        // Fields go in fixed order behind a "v1|" prefix, so changing the order or format changes
        // every fingerprint. The result is 64 lowercase hex characters.
        String canonical = "v1|" + starting.minor() + "|" + minimum.minor() + "|" + maximum.minor()
                + "|" + minimumPay.minor() + "|" + offlinePay + "|" + excludesIgnore
                + "|" + defaultAcceptance + "|" + tax.fingerprint();
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
