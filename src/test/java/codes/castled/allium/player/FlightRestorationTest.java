/*
 * Checks two flight behaviours through HostRun scripts. A remembered /fly comes back after a world
 * change or a game-mode switch as long as allium.fly still holds. Flight that ends in midair gives
 * slow falling, which the player can turn off with /toggleslowfall. at() changes only a player's
 * height, on the server thread, so the tests can put the player in the air or back at y 64 before
 * toggling flight.
 */
package codes.castled.allium.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinPlayer;

/** /fly kept through the server's flight resets, and slow falling for a player whose flight ends in the air. */
class FlightRestorationTest {

    @TempDir
    Path server;

    /**
     * Keeps x and z at the block centre and changes only y. It runs on the server thread through
     * runOnMain.
     */
    private static void at(HostRun run, String name, double y) {
        StandinPlayer player = (StandinPlayer) run.host.player(name);
        run.host.server().runOnMain(() -> player.setLocation(new Location(player.getWorld(), 0.5, y, 0.5)));
    }

    @Test
    void flightComesBackAfterAWorldChangeOrModeSwitchWhileTheFlyPermissionHolds() {
        try (HostRun run = HostRun.start(server)) {
            // The gamemode nodes are granted so /gmc and /gms below succeed; allium.fly is what
            // keeps the remembered flight.
            run.lines("join Alice", "perm Alice allium.tfly", "perm Alice allium.fly", "perm Alice allium.gamemode",
                    "perm Alice allium.gamemode.creative", "perm Alice allium.gamemode.survival", "Alice: /fly");
            Player alice = run.host.player("Alice");
            assertTrue(alice.getAllowFlight(), run.said("Alice"));

            // Moving to the nether clears allow-flight at once, as the next line shows. The plugin
            // restores it within a second, shown after the wait.
            run.host.server().runOnMain(() -> alice.teleport(new Location(
                    run.host.server().getWorld("world_nether"), 0.5, 70, 0.5)));
            assertFalse(alice.getAllowFlight());
            run.lines("wait 1");
            assertTrue(alice.getAllowFlight());

            // Going to creative and back to survival would leave survival without flight, but the
            // remembered /fly brings it back.
            run.lines("Alice: /gmc", "Alice: /gms", "wait 1");
            assertEquals(GameMode.SURVIVAL, alice.getGameMode(), run.said("Alice"));
            assertTrue(alice.getAllowFlight());

            // Without allium.fly the remembered /fly no longer counts.
            run.lines("perm Alice allium.fly false", "Alice: /gmc", "Alice: /gms", "wait 1");
            assertFalse(alice.getAllowFlight());
        }
    }

    @Test
    void flightLostInTheAirEasesTheFallUnlessTurnedOff() {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Bob", "perm Bob allium.tfly", "perm Bob allium.fly", "Bob: /fly");
            Player bob = run.host.player("Bob");
            // At y 80.5 the second /fly turns flight off in the air, which applies slow falling.
            // Back at y 64, the effect is gone within a second.
            at(run, "Bob", 80.5);
            run.lines("Bob: /fly");
            assertTrue(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING), run.said("Bob"));
            at(run, "Bob", 64);
            run.lines("wait 1");
            assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));

            // "maybe" is not accepted, and the reply names the command, which the check below
            // relies on. Then protection is turned off and flight on again.
            run.lines("Bob: /toggleslowfall maybe", "Bob: /toggleslowfall off", "Bob: /fly");
            at(run, "Bob", 80.5);
            run.lines("Bob: /fly");
            // With protection off, ending flight in the air adds no slow falling.
            assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
            String said = run.said("Bob");
            assertTrue(said.contains("/toggleslowfall") && said.contains("Slow fall protection disabled."), said);

            // Turned back on (a bare toggle flips it), and kept in the player's data through a rejoin.
            run.lines("Bob: /toggleslowfall", "quit Bob", "join Bob", "Bob: /toggleslowfall status");
            // endsWith makes sure the last message is the status given after the rejoin, not the
            // earlier toggle reply.
            assertTrue(run.said("Bob").endsWith("Slow fall protection enabled."), run.said("Bob"));
        }
    }
}
