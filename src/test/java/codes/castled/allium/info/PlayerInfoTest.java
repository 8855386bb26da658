/*
 * Runs the plugin in a host with scripted joins, permissions and commands, and checks the chat
 * each player receives. The first test covers the player list, nearby players by radius, going AFK
 * and leaving it, playtime, and the afk and playtime placeholders through PlaceholderAPI. It also
 * runs /seen and /whois before and after a quit. The second test rewrites the config so a player
 * goes AFK after one idle second and is kicked after three.
 */
package codes.castled.allium.info;

import static codes.castled.allium.HostRun.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /list, /seen, /whois, /near, /afk, /playtime and their placeholders, through the host. */
class PlayerInfoTest {

    @TempDir
    Path server;

    /**
     * Asks PlaceholderAPI to expand %allium_<key>% for the player; a placeholder nobody handles
     * comes back unchanged, which the check for % below relies on.
     */
    private static String placeholder(HostRun run, String player, String key) {
        return PlaceholderAPI.setPlaceholders(run.host.player(player), "%allium_" + key + "%");
    }

    @Test
    void listSeenWhoisNearAfkPlaytimeAndPlaceholders() throws Exception {
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            // Bob gets near, afk and playtime but not the list permission; Carl is moved to x 10,
            // while Alice stays where Bob is.
            run.lines("join Alice", "join Bob", "join Carl", "op Alice", "perm Bob allium.near", "perm Bob allium.afk",
                    "perm Bob allium.playtime", "/tp Carl 10 64 0");

            // Bob lacks the list permission; Alice is op and uses the who alias.
            run.lines("Bob: /list", "Alice: /who");
            assertTrue(run.said("Bob").contains("I'm sorry, but you do not have permission"), run.said("Bob"));
            assertTrue(run.said("Alice").contains("Online players (3/20):"), run.said("Alice"));
            assertTrue(run.said("Alice").contains("Players (3): Alice, Bob, Carl"), run.said("Alice"));

            // The radius is in blocks; Carl stands ten away; more than max-radius needs the bypass.
            run.lines("Bob: /near 5", "Bob: /near", "Bob: /near 1000");
            // Carl, 10 blocks away, is outside a 5 block radius; with no argument the radius is
            // 100 and he is included.
            until(run, "Bob", "Nearby players (within 5m, 1): Alice (0m)");
            until(run, "Bob", "Nearby players (within 100m, 2): Alice (0m), Carl (10m)");
            until(run, "Bob", "Radius cannot exceed 500 blocks.");

            run.lines("Bob: /afk gone fishing");
            until(run, "Alice", "Bob is now AFK: gone fishing");
            // Polls the placeholder until the AFK state shows in it.
            until(() -> placeholder(run, "Bob", "afk").equals("yes"), () -> "afk placeholder: " + placeholder(run, "Bob", "afk"));
            // Any other command is activity and ends the AFK.
            run.lines("Bob: /playtime Alice");
            until(run, "Alice", "Bob is no longer AFK.");
            until(run, "Bob", "You don't have permission to do that.");
            run.lines("Alice: /playtime Bob");
            until(run, "Alice", "Bob has played for ");
            assertFalse(placeholder(run, "Bob", "playtime").isEmpty());
            assertFalse(placeholder(run, "Bob", "playtime").contains("%"), placeholder(run, "Bob", "playtime"));

            // A message given with /afk while AFK only ends the AFK; it is no reason for going AFK.
            run.lines("Bob: /afk", "Bob: /afk back now");
            until(run, "Alice", "Bob is now AFK.");
            assertTrue(run.said("Bob").endsWith("You are no longer AFK."), run.said("Bob"));
            assertFalse(run.said("Bob").contains("back now"), run.said("Bob"));

            run.lines("Alice: /seen Bob", "Alice: /whois Bob");
            until(run, "Alice", "Bob is online (for ");
            until(run, "Alice", "Whois Bob (online):");
            // Nobody never joined, so /seen reports no such player.
            run.lines("quit Bob", "Alice: /seen Bob", "Alice: /seen Nobody");
            until(run, "Alice", "Bob is offline (last seen ");
            until(run, "Alice", "No player called Nobody has played here.");
        }
    }

    @Test
    void idlePlayersTurnAfkThenAreKicked() throws Exception {
        // String.replace changes nothing when the text is absent, so these edits only take effect
        // while the default config holds these exact lines.
        HostRun.writeConfig(server, config -> config.replace("auto-seconds: 300", "auto-seconds: 1")
                .replace("kick-seconds: 0", "kick-seconds: 3"));
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob");
            until(run, "Alice", "Bob is now AFK.");
            until(run, "Bob", "[disconnected] You were kicked for being AFK.");
        }
    }
}
