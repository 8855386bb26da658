/*
 * Drives alt detection with Vault loaded. Players join, some with an address. A later account
 * joining from an address already seen and not loopback is announced to holders of allium.alerts
 * and put in the alt group. /altexempt adds, checks and removes exemptions. alerts counts
 * announcements in one player's text, and until waits for an expected message or condition.
 */
package codes.castled.allium.alts;

import static codes.castled.allium.HostRun.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import net.milkbowl.vault.permission.Permission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alt detection on join by address, the staff alert, the alt group (through Vault) and /altexempt. */
class AltDetectionTest {

    /** Documentation addresses (RFC 5737): not local, so they are matched. */
    private static final String SHARED = "203.0.113.7";

    @TempDir
    Path server;

    /**
     * split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
     * number of announcements even when the text ends with one: two announcements give 3 pieces,
     * so 2.
     */
    private static int alerts(HostRun run, String player) {
        return run.said("Alice").split(player + " is an alt account", -1).length - 1;
    }

    @Test
    void aSecondAccountOnAnAddressIsFlaggedGroupedAndExemptable() throws Exception {
        // "Vault" also starts Vault on the host, whose Permission service is used to read group
        // membership.
        try (HostRun run = HostRun.start(server, "Vault")) {
            Permission groups = run.host.server().getServicesManager().load(Permission.class);
            // Alice is opped so she receives alerts; Carl is the first account on the shared
            // address.
            run.lines("join Alice", "op Alice", "join Bob", "join Carl " + SHARED, "wait 0.5");
            assertEquals(0, alerts(run, "Carl"), "the first account on an address is no alt");

            run.lines("join Dave " + SHARED);
            until(run, "Alice", "Dave is an alt account (shares an IP with Carl); parent group alt.");
            // A null world asks about group membership globally rather than in one world.
            assertTrue(groups.playerInGroup(null, run.host.player("Dave"), "alt"));
            assertFalse(run.said("Bob").contains("alt account"), "only holders of allium.alerts are told");

            // Loopback addresses are shared by every local connection and are not matched.
            run.lines("join Erin 127.0.0.9", "join Fay 127.0.0.9", "wait 0.5");
            assertEquals(0, alerts(run, "Fay"), run.said("Alice"));

            run.lines("Alice: /altexempt add Dave sibling");
            until(run, "Alice", "Exempted Dave from alt detection; the alt group was removed.");
            assertFalse(groups.playerInGroup(null, run.host.player("Dave"), "alt"));
            run.lines("Alice: /altexempt check Dave");
            until(run, "Alice", "Dave is exempt from alt detection (by Alice: sibling).");
            // An exempt Dave rejoins from the shared address, and the count stays at 1 from his
            // first join.
            run.lines("quit Dave", "join Dave " + SHARED, "wait 0.5");
            assertEquals(1, alerts(run, "Dave"), run.said("Alice"));

            run.lines("Alice: /altexempt remove Dave");
            until(run, "Alice", "Removed Dave's alt exemption.");
            // With the exemption removed, a rejoin is announced again, bringing the count to 2.
            run.lines("quit Dave", "join Dave " + SHARED);
            until(() -> alerts(run, "Dave") == 2, () -> run.said("Alice"));
            run.lines("Alice: /altexempt check Nobody");
            until(run, "Alice", "No player called Nobody has played here.");
        }
    }
}
