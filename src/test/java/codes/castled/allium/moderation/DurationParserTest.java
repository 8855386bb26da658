/*
 * Checks DurationParser both ways. It parses unit-suffixed text into milliseconds or an empty
 * result, and it formats a remaining millisecond count as at most two units.
 */
package codes.castled.allium.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalLong;
import org.junit.jupiter.api.Test;

/** The durations staff type for tempbans, mutes and jail terms, and the remaining time shown back. */
class DurationParserTest {

    @Test
    void unitsAddUpAndMillisecondsAreNotMinutes() {
        assertEquals(OptionalLong.of(500), DurationParser.parseMillis("500ms"));
        // 1h is 3_600_000 and 30m is 1_800_000, which sum to 5_400_000.
        assertEquals(OptionalLong.of(5_400_000), DurationParser.parseMillis("1h30m"));
        // Upper case and surrounding spaces are accepted: one week plus one day is 8 × 86_400_000
        // = 691_200_000.
        assertEquals(OptionalLong.of(691_200_000), DurationParser.parseMillis(" 1W1D "));
    }

    @Test
    void textThatIsNotAPositiveDurationDoesNotParse() {
        // Rejected here are null, empty text, a bare number, zero, a stray token, a number without
        // a unit, a unit before its number, words, and a value too large to hold.
        for (String text : new String[] {null, "", "30", "0s", "1h x30m", "1h30", "m5", "soon", "999999999999w"}) {
            assertTrue(DurationParser.parseMillis(text).isEmpty(), String.valueOf(text));
        }
        assertTrue(DurationParser.startsWithDigit("30"));
        assertFalse(DurationParser.startsWithDigit("spam"));
    }

    @Test
    void remainingTimeShowsTheTwoLargestUnitsAndNeverZeroWhileTimeIsLeft() {
        // One millisecond still shows as 1s.
        assertEquals("1s", DurationParser.formatRemaining(1));
        assertEquals("5m 12s", DurationParser.formatRemaining(312_000));
        // Hours and minutes are the two largest units. Minutes are zero and the 59 s falls below
        // them, so only "1h" is shown.
        assertEquals("1h", DurationParser.formatRemaining(3_600_000 + 59_000));
        assertEquals("6d 23h", DurationParser.formatRemaining(6 * 86_400_000L + 23 * 3_600_000L + 59_000));
        // Zero remaining shows 0s.
        assertEquals("0s", DurationParser.formatRemaining(0));
    }
}
