/*
 * Checks the chat relay between game and a Discord channel held in memory by the DiscordSRV plugin
 * the host loads. The test rewrites the config so the default channel carries the Discord channel
 * id and aliases, starts the host, sends game lines, injects Discord posts through receive, then
 * deletes on each side and asserts the other side follows. window reads a player's game transcript
 * after the last clear and posts reads the Discord channel's text.
 */
package codes.castled.allium.chat;

import static codes.castled.allium.HostRun.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import codes.castled.allium.HostRun;
import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Discord chat relay both ways, through the DiscordSRV stand-in's in-memory Discord. */
class DiscordRelayTest {

    /** The stand-in's first channel ("global") takes the first id its Discord hands out. */
    private static final String CHANNEL = "100000000000000001";

    /**
     * JUnit supplies a fresh empty directory, which becomes the server folder the config is
     * written into before the host starts.
     */
    @TempDir
    Path server;

    /** What the player's chat window shows after the last clear: the lines after the last blank one. */
    private static String window(HostRun run, String who) {
        // Same logic as in ChatTest: everything after the last blank line, or the whole list if
        // none is blank.
        List<String> lines = run.host.received(who);
        int last = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank()) {
                last = i;
            }
        }
        return String.join("\n", lines.subList(last + 1, lines.size()));
    }

    private static List<String> posts(TextChannel channel) {
        // Compares by display content, the plain text of each post, in channel order.
        return channel.getMessages().stream().map(Message::getContentDisplay).toList();
    }

    @Test
    void gameChatGoesToDiscordAndBackAndDeletionsFollow() throws Exception {
        // Replaces the empty channel list in the default config text with a default channel bound
        // to CHANNEL; if that exact line is missing the replace changes nothing and the id
        // assertion below fails.
        HostRun.writeConfig(server, config -> config.replace("    list: {}\n", "    list:\n      default:\n"
                + "        discord-channel-id: '" + CHANNEL + "'\n        aliases: [g, global, shout]\n"));
        try (HostRun run = HostRun.start(server, "DiscordSRV")) {
            TextChannel channel = DiscordSRV.getPlugin().getMainTextChannel();
            // Confirms the binding before anything is relayed, so later failures point at the
            // relay and not the setup.
            assertEquals(CHANNEL, channel.getId());
            run.lines("join Alice", "join Bob", "op Alice", "perm Bob allium.channel.join.default.write",
                    "Bob: hello discord", "Alice: hi all");
            until(() -> posts(channel).equals(List.of("Bob: hello discord", "Alice: hi all")),
                    () -> "Discord holds " + posts(channel) + " (one post a line: DiscordSRV's own relay stays off)");

            User zed = DiscordSRV.getPlugin().getJda().addUser("Zed", false);
            // The member nickname Zeddy, not the user name Zed, is shown in game, and the colour
            // code stays as typed.
            DiscordSRV.getPlugin().receive(channel, zed, new Member(zed, "Zeddy"), "hello from &cdiscord");
            until(() -> run.said("Bob").contains("[Discord] Zeddy: hello from &cdiscord"), () -> run.said("Bob"));
            // Bots and webhooks are not relayed in, so relayed output cannot loop back.
            User bot = DiscordSRV.getPlugin().getJda().addUser("Relay", true);
            DiscordSRV.getPlugin().receive(channel, bot, null, "from a bot");
            // Nothing positive can be awaited for a message that must not arrive, so a fixed
            // half-second wait comes first.
            run.lines("wait 0.5");
            assertFalse(run.said("Bob").contains("from a bot"), run.said("Bob"));

            // A line deleted in game leaves Discord; a post deleted in Discord leaves the game.
            String id = run.host.received("console").stream().filter(l -> l.contains("Bob: hello discord"))
                    .findFirst().orElseThrow().replaceAll(".*\\[([^\\]]+)\\]$", "$1");
            // The id is read from the console echo, the same bracketed form ChatTest's historyId
            // parses.
            run.lines("Alice: /delmsg " + id);
            until(() -> !posts(channel).contains("Bob: hello discord"), () -> "still on Discord: " + posts(channel));
            Message fromDiscord = channel.getMessages().stream()
                    .filter(m -> m.getContentDisplay().equals("hello from &cdiscord")).findFirst().orElseThrow();
            // Removing Zed's post by id on the Discord side must take his line out of Bob's window
            // while Alice's line is resent.
            channel.remove(fromDiscord.getId());
            until(() -> window(run, "Bob").contains("Alice: hi all") && !window(run, "Bob").contains("Zeddy"),
                    () -> window(run, "Bob"));
        }
    }
}
