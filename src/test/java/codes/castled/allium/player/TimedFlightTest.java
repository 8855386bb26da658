/*
 * Checks timed flight. An admin grants, sets, takes or resets a player's seconds with /fly
 * <player> ..., the player toggles it with /fly, and the seconds drain only while the player is
 * flying. placeholder() reads %allium_fly% and %allium_fly_time% on the server thread, and
 * secondsLeft turns the "Ns" form into a number. moveTo lifts or grounds the player and sets
 * flying to match, which is what starts and stops the countdown. Two tests start HostRun twice on
 * the same directory, so the second run reads what the first stored.
 */
package codes.castled.allium.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinPlayer;

/** Timed flight through /fly: the stored seconds, their countdown, warnings and expiry, and what is kept. */
class TimedFlightTest {

    @TempDir
    Path server;

    private static String placeholder(HostRun run, String name, String key) {
        // On the server thread, where the expansion reads live state (elsewhere it answers from snapshots).
        return run.host.server().callOnMain(
                () -> PlaceholderAPI.setPlaceholders(run.host.player(name), "%allium_" + key + "%"));
    }

    private static int secondsLeft(HostRun run, String name) {
        String shown = placeholder(run, name, "fly_time");
        // Only digits followed by "s" are accepted, so "47s" parses to 47 and any other form fails
        // the test.
        assertTrue(shown.matches("\\d+s"), shown);
        return Integer.parseInt(shown.substring(0, shown.length() - 1));
    }

    private static void moveTo(HostRun run, String name, double y) {
        StandinPlayer player = (StandinPlayer) run.host.player(name);
        run.host.server().runOnMain(() -> {
            player.setLocation(new Location(player.getWorld(), 0.5, y, 0.5));
            // Flying is set only above y 64 and only when flight is allowed, as a player taking
            // off would. At exactly 64 flying is cleared, which pauses the countdown.
            if (y > 64 && player.getAllowFlight()) player.setFlying(true);
            if (y == 64) player.setFlying(false);
        });
    }

    @Test
    void secondsRunOnlyInTheAirAndAreKeptThroughLogoutAndRestart() {
        int left;
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            run.lines("join Admin", "op Admin", "join Bob", "perm Bob allium.tfly", "Bob: /fly");
            // With no stored seconds, /fly refuses instead of turning flight on.
            assertTrue(run.said("Bob").contains("You have no timed flight left."), run.said("Bob"));

            run.lines("Admin: /fly Bob add 50", "Bob: /fly");
            assertTrue(run.said("Bob").contains("Timed flight on: 50s left. It only runs while you fly."), run.said("Bob"));
            assertTrue(run.host.player("Bob").getAllowFlight());
            // "temporary-paused" means timed flight is on but the player is not flying, so the two
            // seconds waited next spend nothing.
            assertEquals("temporary-paused", placeholder(run, "Bob", "fly"));
            run.lines("wait 2");
            assertEquals(50, secondsLeft(run, "Bob"));

            moveTo(run, "Bob", 70.5);
            assertEquals("temporary", placeholder(run, "Bob", "fly"));
            run.lines("wait 3");
            moveTo(run, "Bob", 64);
            left = secondsLeft(run, "Bob");
            // Three seconds in the air take 50 down to about 47; the range allows a second either
            // way for tick timing.
            assertTrue(left >= 46 && left <= 48, "left " + left);

            // Logged out with timed flight on: the spent seconds are written, and the flight resumes.
            run.lines("quit Bob", "join Bob", "wait 1");
            assertEquals(left, secondsLeft(run, "Bob"));
            assertTrue(run.host.player("Bob").getAllowFlight());
            assertEquals("temporary-paused", placeholder(run, "Bob", "fly"));
        }
        // A second start on the same server directory acts as a restart, so the stored seconds and
        // the flight state must have been written.
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            run.lines("join Bob", "perm Bob allium.tfly", "wait 1");
            assertEquals(left, secondsLeft(run, "Bob"));
            run.lines("Bob: /fly");
            // Turning timed flight off reports the seconds left and sets the fly placeholder to
            // "no".
            assertTrue(run.said("Bob").contains("Timed flight off: " + left + "s left."), run.said("Bob"));
            assertFalse(run.host.player("Bob").getAllowFlight());
            assertEquals("no", placeholder(run, "Bob", "fly"));
        }
    }

    @Test
    void flightOnAtAStopResumesAtTheNextStart() {
        try (HostRun run = HostRun.start(server)) {
            // The run is closed while Bob's timed flight is still on; the next start must turn it
            // back on without Bob typing /fly.
            run.lines("join Admin", "op Admin", "join Bob", "perm Bob allium.tfly", "Admin: /fly Bob add 50", "Bob: /fly");
            assertTrue(run.host.player("Bob").getAllowFlight());
        }
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Bob", "wait 1");
            assertTrue(run.host.player("Bob").getAllowFlight(), run.said("Bob"));
        }
    }

    @Test
    void runningOutWarnsThenLandsThePlayerGently() {
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            // Six seconds are set, and the one-second wait lets the change land before Bob turns
            // flight on.
            run.lines("join Admin", "op Admin", "join Bob", "perm Bob allium.tfly", "Admin: /fly Bob set 6", "wait 1", "Bob: /fly");
            moveTo(run, "Bob", 70.5);
            run.lines("wait 3");
            // About three seconds of flying take 6 down to the 5-second warning. The further five
            // seconds exceed what is left, so the flight runs out.
            assertTrue(run.said("Bob").contains("Timed flight: 5s left."), run.said("Bob"));
            run.lines("wait 5");
            Player bob = run.host.player("Bob");
            assertTrue(run.said("Bob").contains("Your timed flight has run out."), run.said("Bob"));
            assertFalse(bob.getAllowFlight());
            // Running out in the air applies slow falling, like losing /fly mid-flight.
            assertTrue(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
            moveTo(run, "Bob", 64);
            run.lines("wait 1");
            assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        }
    }

    @Test
    void adminChangesNeedTheirOwnNodeAndReachOfflinePlayers() {
        try (HostRun run = HostRun.start(server)) {
            // Bob joins and quits first so he is an offline player with stored data. 1h30m is 5400
            // seconds. The take fails because Carol lacks allium.tfly.take, and "soon" is not
            // parsed as a time.
            run.lines("join Bob", "quit Bob", "join Carol", "perm Carol allium.tfly", "perm Carol allium.tfly.add",
                    "Carol: /fly Bob add 1h30m", "Carol: /fly Bob take 10", "Carol: /fly Bob add soon");
            String carol = run.said("Carol");
            assertTrue(carol.contains("Bob now has 1h 30m of timed flight."), carol);
            assertTrue(carol.contains("You don't have permission to do that."), carol);
            assertTrue(carol.contains("soon is not a time"), carol);

            run.lines("perm Carol allium.tfly.take", "perm Carol allium.tfly.set", "perm Carol allium.tfly.reset",
                    "Carol: /fly Bob take 5400", "Carol: /fly Bob set 40", "Carol: /fly Bob reset");
            carol = run.said("Carol");
            // take 5400 brings Bob's 1h 30m to 0s, set 40 gives 40s, and the reset afterwards
            // leaves nothing, as Bob's /fly shows below.
            assertTrue(carol.contains("Bob now has 0s of timed flight.") && carol.contains("Bob now has 40s"), carol);
            run.lines("join Bob", "perm Bob allium.tfly", "wait 1", "Bob: /fly");
            assertTrue(run.said("Bob").contains("You have no timed flight left."), run.said("Bob"));
        }
    }
}
