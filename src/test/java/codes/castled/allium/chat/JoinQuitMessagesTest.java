/*
 * Rewrites the join and quit templates before the host starts, then measures exactly what Ann
 * receives as other players join and quit. reply slices out the lines Ann got during one batch,
 * and set edits the saved config.yml and runs /allium reload so each later step sees the new
 * value.
 */
package codes.castled.allium.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The join and quit messages from join-and-quit-messages, as the other players see them. */
class JoinQuitMessagesTest {
    @TempDir
    Path server;

    /**
     * Remembers the transcript size before the lines run and returns only what was added; an empty
     * string means nothing arrived.
     */
    private static String reply(HostRun run, String who, String... lines) {
        int before = run.host.received(who).size();
        run.lines(lines);
        List<String> all = run.host.received(who);
        return String.join("\n", all.subList(before, all.size()));
    }

    /**
     * Loads the data-folder config.yml, changes one key and saves it before reloading, so edits
     * build on each other across calls.
     */
    private void set(HostRun run, String key, Object value) throws Exception {
        Path file = HostRun.dataFolder(server).resolve("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        config.set(key, value);
        config.save(file.toFile());
        run.lines("/allium reload");
    }

    @Test
    void theConfiguredMessagesHideVanishedPlayersAndFollowAReload() throws Exception {
        HostRun.writeConfig(server, text -> text
                .replace("join: '&e{player} joined the game'", "join: '&a+ {displayname}'")
                .replace("quit: '&e{player} left the game'", "quit: '&c- {player}'"));
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Ann");
            // The colour code is stripped and {displayname} filled, leaving "+ Jo"; the quit
            // template uses {player}.
            assertEquals("+ Jo", reply(run, "Ann", "join Jo"));
            assertEquals("- Jo", reply(run, "Ann", "quit Jo"));

            run.lines("join Vic", "op Vic", "Vic: /vanish");
            // A vanished op's quit and rejoin produce nothing at all for Ann.
            assertEquals("", reply(run, "Ann", "quit Vic", "join Vic"));

            set(run, "join-and-quit-messages.join", "");
            // An empty join template sends no line.
            assertEquals("", reply(run, "Ann", "join Jo"));
            set(run, "join-and-quit-messages.enabled", false);
            // With the feature off, the default join and quit lines reach Ann in place of the
            // configured ones, and the console logs them too.
            String own = reply(run, "Ann", "quit Jo", "join Jo");
            assertEquals("Jo left the game\nJo joined the game", own);
            assertFalse(own.contains("+ Jo"));
            assertTrue(run.said("console").contains("Jo left the game"));
        }
    }
}
