package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

/// Explicit ingress and egress for Vault's inherently approximate `double`
/// API. Ingress snaps to two decimals but rejects genuine sub-cent amounts;
/// egress refuses any value whose decimal rendering is not the exact inverse.
public final class VaultMoney {
	/** Maximum difference tolerated when snapping a Vault decimal double. */
	private static final BigDecimal EPSILON = new BigDecimal("0.00000001");

	private VaultMoney() {}

	/**
	 * Converts a nonnegative finite Vault amount to cent precision. Binary
	 * floating noise is rounded, but a genuine third or later decimal cannot be
	 * truncated into a different money value.
	 *
	 * @param value requested unsigned amount
	 * @return exact two-decimal amount
	 */
	public static Money amount(double value) {
		if (!Double.isFinite(value) || value < 0) {
			throw new IllegalArgumentException("finite nonnegative amount required");
		}
		return snap(value);
	}

	/**
	 * Converts a possibly signed finite double to exact cent precision.
	 *
	 * @param value decimal-compatible double
	 * @return exact money value
	 */
	private static Money snap(double value) {
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("finite money required");
		}
		BigDecimal decimal = BigDecimal.valueOf(value);
		BigDecimal cent = decimal.setScale(2, RoundingMode.HALF_EVEN);
		// With value 0.1 + 0.2, BigDecimal.valueOf gives 0.30000000000000004, which is within the
		// epsilon and snaps to 0.30, while 0.305 is off by 0.005 and is rejected.
		if (decimal.subtract(cent).abs().compareTo(EPSILON) > 0) {
			throw new IllegalArgumentException("genuine sub-cent amount");
		}
		return Money.exact(cent);
	}

	/**
	 * Converts money to Vault's `double` only when no precision is lost.
	 *
	 * @param money authoritative money value
	 * @return decimally identical double
	 */
	public static double egress(Money money) {
		// doubleValue may lose precision for large amounts; re-snapping the output and comparing
		// it with the input catches any value that would not read back exactly.
		double output = money.decimal().doubleValue();
		if (!snap(output).equals(money)) {
			throw new IllegalArgumentException("money cannot round-trip through Vault double");
		}
		return output;
	}

	/** Checks every money field in a result before it crosses into Vault. */
	public static void validate(EconomyResult.Mutation result) {
		EconomyResult.Found source = null;
		EconomyResult.Found target = null;
		if (result instanceof EconomyResult.Committed c) {
			source = c.source();
			target = c.recipient();
		}
		if (result instanceof EconomyResult.Rejected r) {
			source = r.source();
			target = r.recipient();
		}
		// Either field may be null, for example when there is no recipient; failing to round-trip
		// throws before any value reaches Vault.
		for (EconomyResult.Found found : new EconomyResult.Found[] {source, target}) {
			if (found != null) {
				egress(found.book());
				egress(found.reserved());
				egress(found.available());
			}
		}
	}
}
