package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Money-moving tax policy. The rate is a percentage stored with at most two
 * decimal places, e.g. {@code 3.25} for 3.25%, inside the inclusive range 0–100.
 * Construction normalises trailing zeroes, so {@code 3.00} and {@code 3} share
 * one canonical form.
 */
public record TaxSettings(
		boolean enabled,
		BigDecimal percent,
		String accountName,
		boolean applyToPay,
		boolean applyToCheques,
		RoundingMode roundMode,
		Money minimumTax,
		boolean accountInBaltop,
		boolean accountPayable) {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/**
	 * Build a tax policy whose collection account keeps its baltop listing
	 * and cannot be paid directly.
	 *
	 * @param enabled           master switch
	 * @param percent           rate, 0-100 with at most two decimal places
	 * @param accountName       collection account name, 1-16 letters, digits or underscores
	 * @param applyToPay        whether {@code /pay} transfers are taxed
	 * @param applyToCheques    whether cheque issuance is taxed
	 * @param roundMode         rounding applied to the computed tax
	 * @param minimumTax        floor applied to any positive computed tax
	 */
	public TaxSettings(boolean enabled, BigDecimal percent, String accountName,
	                   boolean applyToPay, boolean applyToCheques, RoundingMode roundMode,
	                   Money minimumTax) {
		this(enabled, percent, accountName, applyToPay, applyToCheques, roundMode, minimumTax, true, false);
	}

	/**
	 * @param accountInBaltop   whether the collection account keeps its baltop listing
	 * @param accountPayable    whether ordinary /pay and cheques may pay the collection account
	 */
	public TaxSettings {
		Objects.requireNonNull(percent, "percent");
		Objects.requireNonNull(accountName, "accountName");
		Objects.requireNonNull(roundMode, "roundMode");
		Objects.requireNonNull(minimumTax, "minimumTax");
		// Normalise so 3.00, 3.0 and 3 share one exact canonical representation.
		percent = percent.stripTrailingZeros();
		if (percent.scale() < 0) {
			// Stripping zeroes from a whole number such as 100 gives 1E+2 with scale -2, so the
			// scale is reset to 0 before the scale check treats it as two places or fewer.
			percent = percent.setScale(0, RoundingMode.UNNECESSARY);
		}
		// Checking the scale rejects 3.125 rather than rounding it, so a configured rate is never
		// silently altered.
		if (percent.scale() > 2 || percent.signum() < 0 || percent.compareTo(HUNDRED) > 0) {
			throw new IllegalArgumentException(
					"tax percent must be 0..100 with at most 2 decimal places");
		}
		// Longer names cannot own a valid Bukkit offline-player name.
		if (!accountName.matches("[A-Za-z0-9_]{1,16}")) {
			throw new IllegalArgumentException(
					"tax account-name must be 1..16 letters, digits or underscores");
		}
		if (minimumTax.minor() < 0) {
			throw new IllegalArgumentException("minimum-tax must not be negative");
		}
		// A settings instance enforces the supported rounding modes itself.
		if (roundMode != RoundingMode.HALF_UP
				&& roundMode != RoundingMode.FLOOR
				&& roundMode != RoundingMode.CEILING) {
			throw new IllegalArgumentException(
					"round-mode must be nearest, floor or ceil");
		}
	}

	/** Enabled with a 5 % nearest-rounded rate applied to {@code /pay}. */
	public static TaxSettings defaults() {
		return new TaxSettings(true, BigDecimal.valueOf(5), "Tax",
				true, false, RoundingMode.HALF_UP, new Money(0));
	}

	/** Fully inert tax policy. */
	public static TaxSettings disabled() {
		return new TaxSettings(false, BigDecimal.ZERO, "Tax",
				false, false, RoundingMode.HALF_UP, new Money(0));
	}

	/**
	 * @param raw   configured value; blank means the default
	 * @return a persisted rounding mode
	 */
	public static RoundingMode parseRoundMode(String raw) {
		if (raw == null || raw.isBlank()) {
			return RoundingMode.HALF_UP;
		}
		// Trimming and the root locale let "NEAREST" match under any default locale; "down" maps
		// to FLOOR and "up" to CEILING.
		return switch (raw.trim().toLowerCase(Locale.ROOT)) {
			case "nearest", "half_up", "half-up" -> RoundingMode.HALF_UP;
			case "floor", "down" -> RoundingMode.FLOOR;
			case "ceil", "ceiling", "up" -> RoundingMode.CEILING;
			default -> throw new IllegalArgumentException(
					"unknown tax round-mode: " + raw);
		};
	}

	/**
	 * Validate an interactive percentage and return internal basis points.
	 *
	 * @param raw        plain decimal entered by an administrator
	 * @param allowZero  whether a zero percentage is accepted
	 * @return the rate times 100
	 */
	public static int parsePercentBps(String raw, boolean allowZero) {
		if (raw == null || raw.isBlank()
				|| raw.length() > 16
				|| !raw.trim().matches("[0-9]+(\\.[0-9]+)?")) {
			throw new IllegalArgumentException(
					"percentage must be a plain number between 0 and 100");
		}
		// UNNECESSARY throws ArithmeticException for more than two decimals, so 3.125 is rejected
		// rather than rounded.
		BigDecimal value = new BigDecimal(raw.trim()).setScale(2, RoundingMode.UNNECESSARY);
		// The length limit keeps the value small enough that intValueExact cannot overflow before
		// the range check runs.
		int bps = value.movePointRight(2).intValueExact();
		if (bps < (allowZero ? 0 : 1) || bps > 10_000) {
			throw new IllegalArgumentException("percentage must be between "
					+ (allowZero ? "0" : "0.01") + " and 100");
		}
		return bps;
	}

	/**
	 * Calculate a tax amount from integer minor units and internal basis points.
	 *
	 * @param gross       gross minor-unit amount
	 * @param percentBps  rate times 100
	 * @param mode        rounding mode
	 * @return the rounded tax but never more than the gross
	 */
	public static Money calculateFromBps(Money gross, int percentBps, RoundingMode mode) {
		if (gross.minor() <= 0 || percentBps <= 0) {
			return new Money(0);
		}
		// At 325 basis points, 1000 × 325 / 10000 = 32.5, which becomes 33 under HALF_UP; no
		// minimum is applied on this path.
		BigDecimal raw = BigDecimal.valueOf(gross.minor())
				.multiply(BigDecimal.valueOf(percentBps))
				.divide(BigDecimal.valueOf(10_000), 0, mode);
		long minor = Math.min(gross.minor(), raw.longValueExact());
		return new Money(minor);
	}

	/**
	 * Format a rate with no scientific notation or spurious fraction.
	 *
	 * @param percentBps  rate times 100
	 * @return a user-facing percentage
	 */
	public static String formatBps(int percentBps) {
		BigDecimal pct = BigDecimal.valueOf(percentBps, 2).stripTrailingZeros();
		if (pct.scale() < 0) {
			pct = pct.setScale(0, RoundingMode.UNNECESSARY);
		}
		return pct.toPlainString() + "%";
	}

	/** The deterministic collection-account identity for the configured name. */
	public UUID accountUuid() {
		return accountUuidFor(accountName);
	}

	/**
	 * The "OfflinePlayer:" name-based UUID gives the same identity the server assigns to an
	 * offline player of that name, so every caller maps one name to one account.
	 */
	public static UUID accountUuidFor(String accountName) {
		return UUID.nameUUIDFromBytes(
				("OfflinePlayer:" + accountName).getBytes(StandardCharsets.UTF_8));
	}

	/** True when taxation could ever deduct money (enabled with a positive rate). */
	public boolean active() {
		return enabled && percent.signum() > 0;
	}

	/** True iff {@code /pay} transfers are taxed. */
	public boolean appliesToPay() {
		return active() && applyToPay;
	}

	/** True iff cheque issuance is taxed. */
	public boolean appliesToCheques() {
		return active() && applyToCheques;
	}

	/** @return the rate in integer hundredths of a percent (3.25 % → 325) */
	public int percentBps() {
		// Construction limits the scale to two places, so setScale with UNNECESSARY cannot throw
		// here.
		return percent.setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).intValueExact();
	}

	/** @return the rate in display form, e.g. {@code 3.25%} or {@code 3%} */
	public String formattedPercent() {
		return formatBps(percentBps());
	}

	/**
	 * Compute the tax on a gross amount with floating-point-free arithmetic.
	 * Disabled policy, a non-positive rate and a non-positive gross amount
	 * all yield zero, and the result never exceeds the gross amount, so a
	 * payer is never pushed negative. A positive computed tax is raised to
	 * at least the configured minimum.
	 *
	 * @param gross the taxable minor-unit amount (non-negative)
	 * @return the tax debit, in [0, gross]
	 */
	public Money calculateTax(Money gross) {
		if (!active() || gross.minor() <= 0) {
			return new Money(0);
		}
		// With a gross of 1999 at 3.25%, 1999 × 3.25 / 100 = 64.9675, which rounds to 65 under
		// nearest, 64 under floor and 65 under ceiling.
		BigDecimal raw = BigDecimal.valueOf(gross.minor())
				.multiply(percent)
				.divide(HUNDRED, 0, roundMode);
		long minor = raw.longValueExact();
		// The minimum applies only to a tax that is already positive, so a zero result from floor
		// rounding stays zero and the minimum never creates a tax.
		if (minor > 0 && minimumTax.minor() > 0) {
			minor = Math.max(minor, minimumTax.minor());
		}
		// The cap comes after the minimum, so a minimum of 50 on a gross of 30 takes 30 and never
		// pushes the payer negative.
		if (minor > gross.minor()) {
			minor = gross.minor();
		}
		return new Money(minor);
	}

	/**
	 * Canonical audit text. Percent uses integer basis points so equivalent
	 * representations cannot alter the fingerprint.
	 */
	public String fingerprint() {
		// Percent goes in as basis points, so 3 and 3.00 give the same text.
		return enabled
				+ "|" + percentBps()
				+ "|" + accountName
				+ "|" + applyToPay
				+ "|" + applyToCheques
				+ "|" + roundMode.name()
				+ "|" + minimumTax.minor()
				+ "|" + accountInBaltop
				+ "|" + accountPayable;
	}
}
