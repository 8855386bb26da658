/*
 * Unit tests for restart timing, with no host. settings() loads a YAML snippet into a
 * YamlConfiguration and passes it to RestartSettings.read, so each case is a few lines of config.
 * next() is given fixed instants to check time-zone and daylight-saving handling.
 * AutoRestart.delaySeconds is checked against the delay forms /ar now accepts and those it
 * refuses.
 */
package codes.castled.allium.restart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Restart times: the next daily restart in the configured zone, and the delays /ar now accepts. */
class RestartTimesTest {

    private static RestartSettings settings(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return RestartSettings.read(config);
    }

    @Test
    void theNextRestartIsTheEarliestTimeStillAheadInTheZoneElseTomorrows() throws Exception {
        // The repeated 4:00 is accepted and does not change which time comes next.
        RestartSettings berlin = settings("enabled: true\ntimezone: Europe/Berlin\ntimes: ['4:00', '16:30', '4:00']\n");
        // 10:00 UTC is 12:00 in Berlin in winter: 16:30 today comes next.
        assertEquals(Instant.parse("2025-01-15T15:30:00Z"), berlin.next(Instant.parse("2025-01-15T10:00:00Z")));
        // At 16:30 exactly, today's time is past: 4:00 tomorrow.
        assertEquals(Instant.parse("2025-01-16T03:00:00Z"), berlin.next(Instant.parse("2025-01-15T15:30:00Z")));
        // Summer time moves the same clock time an hour earlier in UTC.
        assertEquals(Instant.parse("2025-07-01T14:30:00Z"), berlin.next(Instant.parse("2025-07-01T10:00:00Z")));

        // A disabled schedule or an empty time list gives null, meaning no restart is planned.
        assertNull(settings("enabled: false\ntimes: ['4:00']\n").next(Instant.now()));
        assertNull(settings("enabled: true\ntimes: []\n").next(Instant.now()));
    }

    @Test
    void badSettingsAreRefused() {
        // Hour 24 and a one-digit minute are refused when read. Only the negative command-delay
        // case must be an IllegalArgumentException; the others may be any RuntimeException.
        assertThrows(RuntimeException.class, () -> settings("times: ['24:00']\n"));
        assertThrows(RuntimeException.class, () -> settings("times: ['4:5']\n"));
        assertThrows(RuntimeException.class, () -> settings("timezone: Nowhere/Else\n"));
        assertThrows(IllegalArgumentException.class, () -> settings("command-delay: -1\n"));
    }

    @Test
    void delaysAreSecondsWithUnitsOrHoursAndMinutesUpToAYear() {
        // Units ignore case ("NOW", "5M"), and a bare number is seconds. The h:mm form is hours
        // and minutes, so 1:30 gives 5400.
        assertEquals(0, AutoRestart.delaySeconds("NOW"));
        assertEquals(90, AutoRestart.delaySeconds("90"));
        assertEquals(300, AutoRestart.delaySeconds("5M"));
        assertEquals(7200, AutoRestart.delaySeconds("2h"));
        assertEquals(5400, AutoRestart.delaySeconds("1:30"));
        assertEquals(365 * 86_400, AutoRestart.delaySeconds("365d"));
        // 24:00 and 1:5 fail the clock form, and 366d is past the 365 × 86400 limit. A negative
        // number, a space before the unit, an unknown unit and an empty string are all refused.
        for (String bad : new String[] {"24:00", "1:5", "366d", "-5", "5 m", "5w", ""}) {
            assertThrows(IllegalArgumentException.class, () -> AutoRestart.delaySeconds(bad), bad);
        }
    }
}
