/*
 * Checks the precedence in AddonVerdict.evaluate for an add-on named "X" against a provided API of
 * 1.6.0: shaded API first, then a missing declaration, then an invalid one, then a version
 * mismatch, then the wrong folder. Each case sets the wrong-folder flag too, so the status
 * returned must be the earliest finding in that order.
 */
package codes.castled.allium.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.addon.AddonVerdict.Status;
import codes.castled.allium.api.ApiVersion;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Which finding wins when an add-on is judged: shaded API, then declaration, then version, then folder. */
class AddonVerdictTest {

    private static final ApiVersion PROVIDED = new ApiVersion(1, 6, 0);
    private static final List<String> SHADED = List.of("codes.castled.allium.api.AlliumApi");

    /**
     * Returns only the verdict's status, not its message.
     */
    private static Status judge(String declared, List<String> shaded, boolean wrongDirectory) {
        return AddonVerdict.evaluate("X", declared, PROVIDED, shaded, wrongDirectory).status();
    }

    @Test
    void findingsAreCheckedInOrderAndOnlyAcceptedAndNonAddonsPass() {
        // A null declaration with shaded classes still gives SHADED_API, so shading is checked
        // before the declaration.
        assertEquals(Status.SHADED_API, judge(null, SHADED, true));
        // A blank declaration counts as no declaration, which marks a plain plugin rather than an
        // add-on.
        assertEquals(Status.NOT_AN_ADDON, judge("  ", List.of(), true));
        assertEquals(Status.INVALID_DECLARATION, judge("one", List.of(), true));
        assertEquals(Status.VERSION_MISMATCH, judge("^2.0", List.of(), true));
        assertEquals(Status.WRONG_DIRECTORY, judge("^1.0", List.of(), true));
        assertEquals(Status.ACCEPTED, judge(">=1.6 <1.7", List.of(), false));

        // The overload without a folder flag: a non-add-on is not refused, while ^1.7 excludes
        // 1.6.0 and so is refused.
        assertFalse(AddonVerdict.evaluate("X", null, PROVIDED, List.of()).refused());
        assertTrue(AddonVerdict.evaluate("X", "^1.7", PROVIDED, List.of()).refused());
    }
}
