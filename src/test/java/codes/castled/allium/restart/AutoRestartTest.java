/*
 * Drives /autorestart (also /ar) and /voterestart through a running host. writeSchedule writes
 * autorestart.yml into the data folder before start, and reply() returns only what one receiver
 * got during the given lines, with "console" naming the console. The first test sets a daily time
 * three minutes ahead in UTC, then walks through the commands, permissions, a dry run and a vote.
 * The second runs a real three-second restart and checks the countdown, the Discord messages, the
 * kick and the server stop.
 */
package codes.castled.allium.restart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /autorestart and /voterestart through the host, and the restart itself. */
class AutoRestartTest {
    @TempDir
    Path server;

    private static String reply(HostRun run, String who, String... lines) {
        int before = run.host.received(who).size();
        run.lines(lines);
        List<String> all = run.host.received(who);
        return String.join("\n", all.subList(before, all.size()));
    }

    private void writeSchedule(String text) throws Exception {
        Path data = HostRun.dataFolder(server);
        Files.createDirectories(data);
        Files.writeString(data.resolve("autorestart.yml"), text);
    }

    @Test
    void theDailyScheduleItsCommandsAndTheVote() throws Exception {
        // The time is taken from the shifted moment, so crossing an hour or midnight still gives a
        // valid clock time. Minutes are padded to two digits because one-digit minutes are
        // refused.
        ZonedDateTime at = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(3);
        writeSchedule("enabled: true\ntimezone: UTC\ntimes: ['" + at.getHour() + ":"
                + String.format("%02d", at.getMinute()) + "']\n");
        try (HostRun run = HostRun.start(server)) {
            assertTrue(reply(run, "console", "/ar").contains("/ar help | /ar time | /ar now [delay] [--dry-run]"));
            String time = reply(run, "console", "/autorestart time");
            // Accepts 2m or 3m, since some seconds may pass between writing the schedule and
            // asking.
            assertTrue(time.matches("\\[Allium\\] Next restart in [23]m \\d+s\\."), time);

            run.lines("join Otto", "op Otto", "join Vera", "perm Vera allium.autorestart.vote.yes");
            // Vera holds only the yes-vote node, so stopping is refused. Otto, an operator,
            // cancels, and Vera receives that notice too.
            assertTrue(reply(run, "Vera", "Vera: /ar stop").contains("You don't have permission to do that."));
            assertTrue(reply(run, "Vera", "Otto: /ar stop").contains("The scheduled restart was cancelled."));
            assertEquals("[Allium] No restart is scheduled.", reply(run, "console", "/ar status"));

            assertTrue(reply(run, "console", "/ar now 5x").contains("Enter a delay such as 30s, 5m, or 1h."));
            // The dry run is started from the console, yet its notices reach Vera. The 1.5-second
            // wait covers the one-second delay.
            assertTrue(reply(run, "Vera", "/ar now 1 --dry-run").contains("Restart dry run begins in 1s."));
            assertTrue(reply(run, "Vera", "wait 1.5").contains("Restart dry run complete."));
            // After a dry run the daily plan comes back, and the server still runs.
            assertTrue(reply(run, "console", "/ar time").contains("Next restart in"));
            assertTrue(reply(run, "console", "/ar reload").contains("Reloaded autorestart.yml."));

            // Vera may vote but not start a vote: without a choice she is told the state.
            assertTrue(reply(run, "Vera", "Vera: /voterestart").contains("Next restart in"));
            assertTrue(reply(run, "Vera", "Vera: /voterestart yes").contains("No restart vote is active."));
            // Otto starts the vote; Vera receives the prompt telling her how to vote.
            assertTrue(reply(run, "Vera", "Otto: /voterestart")
                    .contains("Vote on a server restart with /voterestart yes or /voterestart no."));
            assertTrue(reply(run, "Otto", "Otto: /voterestart start").contains("A restart vote is already active."));
            assertTrue(reply(run, "Vera", "Vera: /voterestart yes").contains("Your vote was counted: yes."));
            assertTrue(reply(run, "Vera", "Vera: /ar vote no").contains("You already voted."));
            // Voting needs a player, so the console is refused.
            assertTrue(reply(run, "console", "/ar vote yes").contains("only be used by players"));
            assertTrue(reply(run, "Vera", "Vera: /voterestart maybe").contains("/voterestart"));
        }
    }

    @Test
    void aRestartCountsDownSavesRelaysToDiscordKicksAndStopsTheServer() throws Exception {
        // The countdown times give the 2- and 1-second notices. With the Discord warning set to 3
        // seconds and the restart 3 seconds away, a warning is sent at once.
        writeSchedule("countdown-times: [2, 1]\ndiscord-warning-seconds: 3\n");
        try (HostRun run = HostRun.start(server, "DiscordSRV")) {
            TextChannel main = DiscordSRV.getPlugin().getMainTextChannel();
            run.lines("join Kai", "/ar now 3");
            // Four seconds cover the three-second delay plus the save, the kick and the stop.
            String kai = reply(run, "Kai", "wait 4");
            assertTrue(kai.contains("Server restarting in 2 seconds."), kai);
            assertTrue(kai.contains("Server restarting in 1 second."), kai);
            assertTrue(kai.contains("The server is restarting now."), kai);
            // endsWith checks that the kick is the last thing Kai receives.
            assertTrue(kai.endsWith("[disconnected] The server is restarting. Please rejoin in a moment."), kai);
            assertTrue(run.said("console").contains("Saved the game"));
            assertTrue(run.host.isStopped());
            // The channel holds exactly the warning and the final message, in that order.
            assertEquals(List.of("Server will restart in 3s.", "Server is restarting now."),
                    main.getMessages().stream().map(Message::getContentDisplay).toList());
        }
    }
}
