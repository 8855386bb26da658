/*
 * Unit checks of the money rules, with no host running. Money holds whole cents; parseCommand
 * reads k and M shorthand; VaultMoney converts Vault doubles in and out; TaxSettings computes tax
 * from a percent or basis points with a rounding mode and a minimum. EconomyDisplay formats and
 * parses prices, and SaleReceipts and RepairReceipts turn their maps and sets into stored text and
 * back.
 */
package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The rules money rests on: exact cents, command shorthand, Vault doubles, tax rounding, display, sale receipts. */
class MoneyRulesTest {

    @Test
    void amountsAreExactCentsAndRefuseWhatTheyCannotHold() {
        // 1.5k is 1,500.00, so 150,000 cents; 2M is 200,000,000 cents.
        assertEquals(150_000L, Money.parseCommand("1.5k", false).minor());
        assertEquals(200_000_000L, Money.parseCommand("2M", false).minor());
        // A true second argument allows negatives: -2.5 is -250 cents, while with false the -5
        // below is refused.
        assertEquals(-250L, Money.parseCommand("-2.5", true).minor());
        // A third decimal cannot be held in cents, so it fails as arithmetic rather than as bad
        // syntax.
        assertThrows(ArithmeticException.class, () -> Money.parseCommand("0.001", false));
        for (String bad : List.of("1e3", "-5", "+5", "1.5x", "")) {
            assertThrows(IllegalArgumentException.class, () -> Money.parseCommand(bad, false), bad);
        }
        assertThrows(ArithmeticException.class, () -> Money.exact(new BigDecimal("1.234")));
        // Money.HARD is the largest amount allowed; one more cent is refused.
        assertThrows(IllegalArgumentException.class, () -> new Money(Money.HARD).plus(new Money(1)));
        assertThrows(IllegalArgumentException.class, () -> new Money(0).positive());

        // Vault's doubles: float noise snaps to the cent, a real third decimal is refused.
        assertEquals(new Money(30), VaultMoney.amount(0.1 + 0.2));
        assertThrows(IllegalArgumentException.class, () -> VaultMoney.amount(0.305));
        assertThrows(IllegalArgumentException.class, () -> VaultMoney.amount(-1));
        assertEquals(1234.56, VaultMoney.egress(new Money(123_456)));
    }

    @Test
    void taxRoundsAsConfiguredHonoursTheMinimumAndNeverExceedsTheGross() {
        Money gross = new Money(1_999);
        BigDecimal rate = new BigDecimal("3.25");
        // 3.25% of 1,999 cents is 64.9675: half-up and ceiling give 65, floor gives 64.
        assertEquals(new Money(65), tax(rate, RoundingMode.HALF_UP, 0).calculateTax(gross));
        assertEquals(new Money(64), tax(rate, RoundingMode.FLOOR, 0).calculateTax(gross));
        assertEquals(new Money(65), tax(rate, RoundingMode.CEILING, 0).calculateTax(gross));
        // 5% of one cent: nothing under nearest (the payment goes through untaxed), the whole cent under ceil.
        assertEquals(new Money(0), tax(BigDecimal.valueOf(5), RoundingMode.HALF_UP, 0).calculateTax(new Money(1)));
        assertEquals(new Money(1), tax(BigDecimal.valueOf(5), RoundingMode.CEILING, 0).calculateTax(new Money(1)));
        // The minimum lifts a positive tax, creates none, and is capped at the gross.
        assertEquals(new Money(50), tax(BigDecimal.valueOf(5), RoundingMode.HALF_UP, 50).calculateTax(new Money(1_000)));
        assertEquals(new Money(0), tax(BigDecimal.valueOf(5), RoundingMode.FLOOR, 50).calculateTax(new Money(10)));
        assertEquals(new Money(30), tax(BigDecimal.valueOf(5), RoundingMode.CEILING, 50).calculateTax(new Money(30)));
        assertEquals(new Money(0), TaxSettings.disabled().calculateTax(gross));
        // 325 basis points of 1,000 cents is 32.5, rounded half-up to 33.
        assertEquals(new Money(33), TaxSettings.calculateFromBps(new Money(1_000), 325, RoundingMode.HALF_UP));
        assertEquals(325, TaxSettings.parsePercentBps("3.25", false));
        assertThrows(IllegalArgumentException.class, () -> TaxSettings.parsePercentBps("0", false));
        // 3.125% would be 312.5 basis points, not a whole number, so it is refused.
        assertThrows(ArithmeticException.class, () -> TaxSettings.parsePercentBps("3.125", false));
        // A rate above 100% is refused when the settings are built.
        assertThrows(IllegalArgumentException.class, () -> tax(new BigDecimal("100.01"), RoundingMode.HALF_UP, 0));
        assertEquals(RoundingMode.CEILING, TaxSettings.parseRoundMode("ceil"));
        assertThrows(IllegalArgumentException.class, () -> TaxSettings.parseRoundMode("bankers"));
    }

    private static TaxSettings tax(BigDecimal percent, RoundingMode mode, long minimum) {
        // Only the rate, rounding mode and minimum vary; the other constructor arguments are fixed
        // for every case.
        return new TaxSettings(true, percent, "Tax", true, false, mode, new Money(minimum));
    }

    @Test
    void displayAndSignPrices() {
        EconomyDisplay display = EconomyDisplay.DEFAULT;
        // The sign goes before the symbol and the trailing zero of the cents is dropped.
        assertEquals("-$1,234.5", display.format(new Money(-123_450)));
        // 199,999,999 cents is $1,999,999.99, shown as $1.99M, cut off rather than rounded up;
        // 99,999 cents stays whole as $999.99.
        assertEquals("$1.99M", display.formatSign(new Money(199_999_999L), true));
        assertEquals("$999.99", display.formatSign(new Money(99_999), true));
        // With true the symbol follows the number.
        assertEquals("12.5€", new EconomyDisplay("€", true).format(new Money(1_250)));
        assertEquals(new Money(100_000), display.parsePrice("$1,000"));
        assertEquals(new Money(250_000), display.parsePrice("2.5k"));
        // A blank price reads as zero; 1,2 has a misplaced thousands comma and is refused.
        assertEquals(new Money(0), display.parsePrice("  "));
        assertThrows(IllegalArgumentException.class, () -> display.parsePrice("1,2"));
    }

    @Test
    void saleAndRepairReceiptsReadBackWhatWasWrittenAndRefuseDamage() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // Two entries, one of a single cent, must come back equal after format and parse.
        Map<UUID, Money> sales = new java.util.LinkedHashMap<>(Map.of(a, new Money(1_234)));
        sales.put(b, new Money(1));
        assertEquals(sales, SaleReceipts.parse(SaleReceipts.format(sales)));
        // An empty map formats to null, and null parses to an empty map.
        assertEquals(null, SaleReceipts.format(Map.of()));
        assertEquals(Map.of(), SaleReceipts.parse(null));
        // Refused in turn: a zero amount, a trailing comma, no amount at all, and an amount that
        // is not a number.
        for (String bad : List.of(a + ":0", a + ":1,", a.toString(), a + ":x")) {
            assertThrows(IllegalArgumentException.class, () -> SaleReceipts.parse(bad), bad);
        }
        // A sale maps to one ledger operation, so settling it twice cannot pay twice.
        assertEquals(SaleReceipts.operation(a), SaleReceipts.operation(a));

        // The parsed receipts can be changed; after removing a, only b is written back.
        var repairs = RepairReceipts.parse(a + "," + b);
        repairs.remove(a);
        assertEquals(b.toString(), RepairReceipts.format(repairs));
        assertThrows(IllegalArgumentException.class, () -> RepairReceipts.parse(a + ","));
    }
}
