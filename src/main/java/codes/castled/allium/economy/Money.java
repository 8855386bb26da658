/*
 * Amounts are held as a long count of hundredths, and the constructor limits them to ±HARD. Text
 * becomes Money through exact, either from plain decimals or from command input with k/m/b/t
 * suffixes and min-max ranges. Arithmetic uses exact long operations and then re-checks the bound.
 */
package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Exact two-decimal money in minor units, bounded by a hard limit of one quadrillion minor units. */
public record Money(long minor) implements Comparable<Money> {
    public static final long HARD = 1_000_000_000_000_000L;

    /** Inclusive command range; sampling draws whole units when both ends are whole. */
    public record Range(Money min, Money max) {
        /**
         * Nulls are rejected and both ends must be strictly positive; min may equal max.
         */
        public Range {
            Objects.requireNonNull(min);
            Objects.requireNonNull(max);
            min.positive();
            max.positive();
            if (min.compareTo(max) > 0) {
                throw new IllegalArgumentException("range minimum exceeds maximum");
            }
        }

        public boolean isRange() {
            return !min.equals(max);
        }

        public Money sample(RandomGenerator random) {
            Objects.requireNonNull(random);
            if (min.equals(max)) {
                return min;
            }
            // Whole-unit ends draw whole units. For 5.00..8.00, lo is 5 and hi is 8, so
            // nextLong(5, 9) times 100 gives 500, 600, 700 or 800. Otherwise any minor value in
            // the range is drawn, e.g. 500..550 for 5.00..5.50. The +1 turns the exclusive upper
            // bound into an inclusive one.
            if (min.minor() % 100 == 0 && max.minor() % 100 == 0) {
                long lo = min.minor() / 100, hi = max.minor() / 100;
                return new Money(Math.multiplyExact(random.nextLong(lo, Math.addExact(hi, 1)), 100));
            }
            return new Money(random.nextLong(min.minor(), Math.addExact(max.minor(), 1)));
        }
    }

    public Money {
        if (minor < -HARD || minor > HARD)
            throw new IllegalArgumentException("money exceeds hard bound");
    }

    public static Money exact(BigDecimal amount) {
        // UNNECESSARY throws ArithmeticException when more than two decimals are non-zero: 1.234
        // fails, while 1.230 gives 123. longValueExact throws on long overflow, and the
        // constructor then applies HARD.
        return new Money(amount.setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact());
    }

    public static Money parse(String text, boolean allowSign) {
        // The pattern admits only digits with an optional fraction: no plus sign, exponent or bare
        // leading point.
        if (text == null || text.length() > 64 || !text.matches(
                allowSign ? "-?[0-9]+(\\.[0-9]+)?" : "[0-9]+(\\.[0-9]+)?"))
            throw new IllegalArgumentException("plain decimal text required");
        return exact(new BigDecimal(text));
    }

    /** Player command parser with separate 10^3 (k/K), 10^6 (m/M), 10^9 (b/B) and 10^12 (t/T) suffixes. */
    public static Money parseCommand(String text, boolean allowSign) {
        if (text == null || text.isEmpty() || text.length() > 64)
            throw new IllegalArgumentException("amount text required");
        if (!text.matches((allowSign ? "-?" : "") + "[0-9]+(\\.[0-9]+)?[kKmMbBtT]?"))
            throw new IllegalArgumentException("decimal amount or k/m/b/t shorthand required");
        char last = text.charAt(text.length() - 1);
        BigDecimal multiplier = switch (Character.toLowerCase(last)) {
            case 'k' -> BigDecimal.valueOf(1_000L);
            case 'm' -> BigDecimal.valueOf(1_000_000L);
            case 'b' -> BigDecimal.valueOf(1_000_000_000L);
            case 't' -> BigDecimal.valueOf(1_000_000_000_000L);
            default -> null;
        };
        String number = multiplier == null ? text : text.substring(0, text.length() - 1);
        BigDecimal value = new BigDecimal(number);
        // The multiplier is applied before exact. So "1.5k" becomes 1500.00 (150000 minor), and
        // "0.001k" becomes 1.00.
        return exact(multiplier == null ? value : value.multiply(multiplier));
    }

    public static Range parseCommandRange(String text) {
        // Rejecting a leading '-' means every later dash is a range separator, never a sign.
        if (text == null || text.isEmpty() || text.length() > 64 || text.startsWith("-"))
            throw new IllegalArgumentException("positive amount or min-max range required");
        int dash = text.indexOf('-');
        if (dash < 0) {
            Money single = parseCommand(text, false).positive();
            return new Range(single, single);
        }
        // Rejects an empty side or a second dash, as in "5-" or "1-2-3".
        if (dash == 0 || dash == text.length() - 1 || text.indexOf('-', dash + 1) >= 0) {
            throw new IllegalArgumentException("invalid amount range");
        }
        Money min = parseCommand(text.substring(0, dash), false).positive();
        // Both sides must be positive, and Range then requires min <= max, so "1k-500" throws.
        Money max = parseCommand(text.substring(dash + 1), false).positive();
        return new Range(min, max);
    }

    public BigDecimal decimal() {
        return BigDecimal.valueOf(minor, 2);
    }

    public Money plus(Money other) {
        // Long overflow throws ArithmeticException, and a sum past HARD throws
        // IllegalArgumentException from the constructor.
        return new Money(Math.addExact(minor, other.minor));
    }

    public Money minus(Money other) {
        return new Money(Math.subtractExact(minor, other.minor));
    }

    public Money positive() {
        if (minor <= 0)
            throw new IllegalArgumentException("positive minor units required");
        return this;
    }

    @Override
    public int compareTo(Money other) {
        return Long.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        // Always prints two decimals without an exponent: 100 prints 1.00 and -5 prints -0.05.
        return decimal().toPlainString();
    }
}
