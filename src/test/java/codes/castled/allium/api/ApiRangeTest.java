/*
 * Unit tests of ApiVersion and ApiRange. Versions are major.minor with an optional patch and are
 * compared numerically part by part. Ranges are a caret or bare version, or an inclusive ">=" low
 * with an optional exclusive "<" high.
 */
package codes.castled.allium.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version rules an add-on's allium-api declaration is judged by. */
class ApiRangeTest {

    /**
     * Parses both strings and asks whether the range contains the version.
     */
    private static boolean admits(String range, String version) {
        return ApiRange.parse(range).contains(ApiVersion.parse(version));
    }

    @Test
    void versionsParseWithAnOptionalPatchAndOrderByEachPart() {
        assertEquals("1.6.0", ApiVersion.parse("1.6").toString());
        // Parts compare as numbers, not text: minor 10 is above minor 9.
        assertTrue(ApiVersion.parse("1.10.0").compareTo(ApiVersion.parse("1.9.9")) > 0);
        assertTrue(ApiVersion.parse("2.0").compareTo(ApiVersion.parse("1.99.99")) > 0);
        // Rejected: one part, a non-number, four parts, a suffix, a sign, an empty string.
        for (String bad : new String[] {"1", "1.x", "1.0.0.0", "1.0-SNAPSHOT", "-1.0", ""}) {
            assertThrows(IllegalArgumentException.class, () -> ApiVersion.parse(bad), bad);
        }
    }

    @Test
    void aCaretOrBareVersionAdmitsUpToTheNextMajorAndBelowOneUpToTheNextMinor() {
        // ^1.0 covers 1.0.0 up to but not including 2.0.0, and a bare "1.4" acts like ^1.4; below
        // major 1, ^0.3 only covers 0.3.x.
        assertTrue(admits("^1.0", "1.6.0"));
        assertTrue(admits("1.4", "1.99.0"));
        assertFalse(admits("^1.4", "1.3.9"));
        assertFalse(admits("^1.0", "2.0.0"));
        assertTrue(admits("^0.3", "0.3.7"));
        assertFalse(admits("^0.3", "0.4.0"));
    }

    @Test
    void anExplicitRangeHasAnInclusiveLowAndAnExclusiveOrOpenHigh() {
        assertTrue(admits(">=1.0 <1.2", "1.1.9"));
        assertFalse(admits(">=1.0 <1.2", "1.2.0"));
        assertTrue(admits(">=1.0", "7.3.0"));
        // describe writes both bounds out in three parts.
        assertEquals(">=1.0.0 <1.2.0", ApiRange.parse(">=1.0 <1.2").describe());
        // Rejected: an empty range, an inverted one, a "<=" high, a trailing token, and the tilde
        // form.
        for (String bad : new String[] {">=1.2 <1.2", ">=1.2 <1.0", ">=1.0 <=2.0", ">=1.0 <2.0 x", "~1.0"}) {
            assertThrows(IllegalArgumentException.class, () -> ApiRange.parse(bad), bad);
        }
    }
}
