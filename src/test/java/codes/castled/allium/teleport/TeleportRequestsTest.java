/*
 * Exercises request teleports by players who hold only the request nodes, never op. The config is
 * rewritten to a one-second warmup, a one-second request expiry and a 600-second tpa cooldown, so
 * "wait 2" after an accept lets the warmup finish, "wait 2" after a request lets it expire, and a
 * second request within the same test meets the cooldown. Each test builds its own pair with pair
 * and checks positions and received chat.
 */
package codes.castled.allium.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** /tpa and friends through the host: the request lifecycle, warmup, cooldown, expiry and the refusals. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TeleportRequestsTest {
    /**
     * Granted to both players of every pair; allium.tpaall is not here and is granted on its own
     * where needed.
     */
    private static final String[] NODES = {"allium.tpa", "allium.tpahere", "allium.tpaccept", "allium.tpdeny",
        "allium.tpacancel", "allium.tptoggle", "allium.tpauto"};

    private HostRun run;

    @BeforeAll
    void start(@TempDir Path server) throws Exception {
        // Each replace must match the written config exactly, including the four-space indent of
        // "tpa: 0", or that setting keeps its default.
        HostRun.writeConfig(server, text -> text
                .replace("warmup-seconds: 3", "warmup-seconds: 1")
                .replace("request-expiry-seconds: 60", "request-expiry-seconds: 1")
                .replace("    tpa: 0", "    tpa: 600"));
        run = HostRun.start(server);
    }

    @AfterAll
    void stop() {
        run.close();
    }

    /** Two players holding only the request nodes, the second standing at x. */
    private void pair(String a, String b, int x) {
        run.lines("join " + a, "join " + b);
        for (String node : NODES) {
            run.lines("perm " + a + " " + node, "perm " + b + " " + node);
        }
        // Only the second player moves; the first stays at the join spot, whose x is 0.5.
        run.lines("move " + b + " " + x + " 64 " + x);
    }

    private Location at(String name) {
        return run.host.player(name).getLocation();
    }

    @Test
    void aRequestIsAcceptedAfterTheWarmupAndTheCooldownThenRefusesTheNext() {
        pair("Alice", "Bob", 6);
        run.lines("Alice: /tpa Bob", "Bob: /tpaccept");
        // Straight after the accept Alice is still at her join x of 0.5.
        assertEquals(0.5, at("Alice").getX(), "the warmup holds the teleport back");
        run.lines("wait 2");
        // After the warmup Alice stands on Bob's exact x, 6.0, with no centring.
        assertEquals(6.0, at("Alice").getX(), run.said("Alice"));
        assertTrue(run.said("Alice").contains("Teleporting in 1s"), run.said("Alice"));
        assertTrue(run.said("Alice").contains("Teleported to Bob."), run.said("Alice"));

        run.lines("move Alice 2 64 2", "Alice: /tpa Bob", "Bob: /tpaccept", "wait 2");
        // The cooldown notice is checked in both players' chat together, since either may receive
        // it.
        assertTrue((run.said("Alice") + run.said("Bob")).contains("before using this again"),
                run.said("Alice") + "\n" + run.said("Bob"));
        assertEquals(2.0, at("Alice").getX(), "the cooldown holds the second teleport");
    }

    @Test
    void deniedExpiredCancelledAndToggledOffRequestsMoveNobody() {
        pair("Carl", "Dana", 8);
        run.lines("Dana: /tpahere Carl", "Carl: /tpdeny");
        assertTrue(run.said("Dana").contains("Teleport request denied."), run.said("Dana"));

        // Two seconds exceed the one-second expiry, so the accept finds nothing pending.
        run.lines("Dana: /tpahere Carl", "wait 2", "Carl: /tpaccept");
        assertTrue(run.said("Dana").contains("Teleport request expired."), run.said("Dana"));
        assertTrue(run.said("Carl").contains("You have no pending teleport requests."), run.said("Carl"));

        run.lines("Dana: /tpahere Carl", "Dana: /tpacancel", "Carl: /tpaccept");
        assertTrue(run.said("Dana").contains("Teleport request cancelled."), run.said("Dana"));

        // Toggling back on right after the refusal leaves nothing pending, so after the wait Carl
        // has not moved.
        run.lines("Carl: /tptoggle off", "Dana: /tpahere Carl", "Carl: /tptoggle on");
        assertTrue(run.said("Dana").contains("Carl can't receive teleports right now."), run.said("Dana"));
        run.lines("wait 2");
        assertEquals(0.5, at("Carl").getX());
    }

    @Test
    void movingDuringTheWarmupCancelsItAndAutoAcceptNeedsNoAnswer() {
        pair("Erin", "Finn", 10);
        // The move during the one-second warmup cancels it, and Erin stays at x 3.0.
        run.lines("Finn: /tpahere Erin", "Erin: /tpaccept", "move Erin 3 64 3", "wait 2");
        assertTrue(run.said("Erin").contains("Teleport cancelled:"), run.said("Erin"));
        assertEquals(3.0, at("Erin").getX());

        // The wait leaves time for the warmup after the automatic accept before her x is checked.
        run.lines("Erin: /tpauto on", "Finn: /tpahere Erin", "wait 2");
        assertTrue(run.said("Erin").contains("Automatically accepted teleport request from Finn."), run.said("Erin"));
        assertEquals(10.0, at("Erin").getX());
    }

    @Test
    void tpaallAsksEveryoneElseToCome() {
        pair("Gus", "Hana", 12);
        run.lines("perm Hana allium.tpaall", "Hana: /tpaall");
        assertTrue(run.said("Gus").contains("Hana wants you to teleport to them."), run.said("Gus"));
        // The accept names Hana as the sender; Gus then moves to her exact x, 12.0.
        run.lines("Gus: /tpaccept Hana", "wait 2");
        assertEquals(12.0, at("Gus").getX(), run.said("Gus"));
    }
}
