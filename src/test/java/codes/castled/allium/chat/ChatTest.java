/*
 * Drives one HostRun host per test with scripted lines (joins, ops, permission grants, player chat
 * and commands) and asserts on what each named player or the console received. Each test starts
 * its host in the JUnit temporary folder and closes it through try-with-resources, so no player,
 * channel or nickname state carries between tests. The helpers all read the host's per-recipient
 * line lists: until waits for a text and reports the recent tail on timeout, window keeps what
 * follows the last blank line, and historyId takes the bracketed id from the console echo so
 * /delmsg can name a line.
 */
package codes.castled.allium.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat rendered by ChatService through the host: formats, channels, history and deletion, /nick, /action. */
class ChatTest {

    /**
     * Write permission for the default channel; only Bob is granted it, so Carl, who has nothing,
     * shows the refusal while Alice writes as op.
     */
    private static final String WRITE = "allium.channel.join.default.write";

    /**
     * JUnit supplies a fresh empty directory for each test, which HostRun.start uses as the server
     * folder.
     */
    @TempDir
    Path server;

    /**
     * Waits through HostRun.until for the text to show up in who's transcript; on timeout the
     * message carries the last lines received, so a failure shows what did arrive.
     */
    private static void until(HostRun run, String who, String text) throws InterruptedException {
        HostRun.until(() -> run.said(who).contains(text), () -> who + " never got \"" + text + "\":\n" + tail(run, who));
    }

    private static String tail(HostRun run, String who) {
        List<String> lines = run.host.received(who);
        // Keeps at most the last 30 lines: with 12 lines the start is max(0, -18) = 0 and all 12
        // show; with 50 lines the start is 20.
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 30), lines.size()));
    }

    /** What the player's chat window shows after the last clear: the lines after the last blank one. */
    private static String window(HostRun run, String who) {
        List<String> lines = run.host.received(who);
        // Starting at -1 means a list with no blank line yields subList(0, size), the whole
        // transcript.
        int last = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank()) {
                last = i;
            }
        }
        // For lines [a, "", b, c] last ends at 1 and the window is "b\nc"; a blank final line
        // gives an empty window.
        return String.join("\n", lines.subList(last + 1, lines.size()));
    }

    /** The history id the console log gives a chat line ("[default] Bob: text [id]"). */
    private static String historyId(HostRun run, String line) {
        // Takes the first console line containing the text and keeps only the content of its final
        // square brackets, so "[default] Bob: hi [x7]" gives "x7"; a line not ending in brackets
        // comes back whole.
        return run.host.received("console").stream().filter(l -> l.contains(line)).findFirst()
                .orElseThrow(() -> new AssertionError("no console line " + line))
                .replaceAll(".*\\[([^\\]]+)\\]$", "$1");
    }

    @Test
    void chatNeedsTheChannelPermissionsAndDeletedLinesLeaveEveryWindow() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            // Alice is op; Bob gets the default-channel write permission and allium.me; Carl gets
            // nothing, so each player exercises a different refusal.
            run.lines("join Alice", "join Bob", "join Carl", "op Alice", "perm Bob " + WRITE, "perm Bob allium.me");

            // Carl holds no channel permission: he can neither write to nor read the default channel.
            run.lines("Carl: hello", "Bob: first words &cin red", "Bob: second words", "Alice: staff says hi");
            until(run, "Carl", "You cannot write to that channel.");
            until(run, "Alice", "Bob: second words");
            assertTrue(run.said("Bob").contains("Alice: staff says hi"), run.said("Bob"));
            assertFalse(run.said("Carl").contains("Bob: first words"), run.said("Carl"));
            // Colour codes need allium.chat.color; without it they stay as typed.
            assertTrue(run.said("Alice").contains("Bob: first words &cin red"), run.said("Alice"));

            // /me needs allium.me, held here only by Bob, so Carl's attempt gets the generic
            // no-permission reply.
            run.lines("Bob: /me dances", "Carl: /me waves");
            until(run, "Alice", "* Bob dances");
            assertTrue(run.said("Carl").contains("I'm sorry, but you do not have permission"), run.said("Carl"));

            // /delmsg <id> takes one line out of every window that showed it; the rest is resent.
            run.lines("Bob: /delmsg " + historyId(run, "Bob: second words"), "Alice: /delmsg nope");
            // Bob may not delete even with a valid id, and Alice's non-id is answered as not found
            // rather than refused.
            until(run, "Bob", "You don't have permission to do that.");
            until(run, "Alice", "Message not found.");
            run.lines("Alice: /delmsg " + historyId(run, "Bob: first words"));
            until(run, "Alice", "Message deleted.");
            // Waits for a line that must survive the resend before asserting absence, so the
            // checks below run after Bob's window has been rebuilt.
            HostRun.until(() -> window(run, "Bob").contains("Alice: staff says hi"), () -> window(run, "Bob"));
            assertFalse(window(run, "Bob").contains("first words"), window(run, "Bob"));
            assertTrue(window(run, "Bob").contains("Bob: second words"), window(run, "Bob"));
            // The deletion must also leave an audit entry in the plugin log, not only change the
            // windows.
            assertTrue(run.logs().stream().anyMatch(l -> l.contains("Chat deletion actor=")), "deletions are audited");

            // /delmsg <player> <amount>: the player's recent lines.
            run.lines("Alice: /delmsg Bob 5");
            until(run, "Alice", "Messages deleted.");
            // Bob's only line still shown is "second words"; the amount 5 exceeds it, and Alice's
            // own line must stay in her window.
            HostRun.until(() -> !window(run, "Alice").contains("Bob: second words")
                    && window(run, "Alice").contains("Alice: staff says hi"), () -> window(run, "Alice"));

            // Bob lacks /clearchat; Alice clears Bob's window and the log line names both the
            // actor and the target.
            run.lines("Bob: /clearchat", "Alice: /clearchat Bob");
            until(run, "Alice", "Chat cleared.");
            assertTrue(run.logs().contains("INFO [Allium] Chat clear by Alice for Bob"), String.join("\n", run.logs()));
            assertTrue(run.said("Bob").contains("I'm sorry, but you do not have permission"), run.said("Bob"));
        }
    }

    @Test
    void channelsJoinLeaveShortcutsAndTheirPermissions() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            // Bob holds allium.channel but no join grant for staff-chat, so his join is refused
            // while Alice, as op, lists all three channels.
            run.lines("join Alice", "join Bob", "op Alice", "perm Bob " + WRITE, "perm Bob allium.channel");

            run.lines("Bob: /channel join staff-chat", "Alice: /channel");
            until(run, "Bob", "You cannot join that channel.");
            until(run, "Alice", "Channels: default, local, staff-chat");

            // A shortcut alone switches the write channel; again returns to the default one.
            run.lines("Alice: /staffchat");
            until(run, "Alice", "Channel preference saved: staff-chat.");
            run.lines("Alice: for staff only");
            until(run, "Alice", "[Staff] Alice: for staff only");
            run.lines("Alice: /a");
            until(run, "Alice", "Channel preference saved: default.");
            run.lines("Alice: for everyone");
            until(run, "Bob", "Alice: for everyone");
            // The staff line went only to staff-chat, which Bob never joined.
            assertFalse(run.said("Bob").contains("for staff only"), run.said("Bob"));
            // With words, a shortcut sends once; sending to the default channel that way is a shout.
            run.lines("Alice: /ac quick staff note", "Bob: /g shouting", "Alice: /g shouting back");
            until(run, "Alice", "[Staff] Alice: quick staff note");
            // /g with words is a shout and needs a permission of its own that Bob lacks.
            until(run, "Bob", "You don't have permission to use /g.");
            // Alice's shout is confirmed on the console because Bob, lacking the receive
            // permission, never sees it.
            until(run, "console", "[default] Alice: shouting back");
            // Shouts, like local lines, reach only those holding the receive permission.
            assertFalse(run.said("Bob").contains("shouting back"), run.said("Bob"));

            // Local chat reaches those within the radius.
            run.lines("perm Bob allium.chat.receive.local", "/tp Bob 10 64 0", "Alice: /l nearby", "Alice: /channel join local");
            // Bob is moved to x 10 and given the local receive permission; both the one-off /l
            // line and the line sent after switching must reach him tagged [Local].
            until(run, "Alice", "Channel preference saved: local.");
            run.lines("Alice: close by");
            until(run, "Bob", "[Local] Alice: nearby");
            until(run, "Bob", "[Local] Alice: close by");
            run.lines("Alice: /channel leave local");
            // The confirmation already appeared once after /a, so it must now appear twice: split
            // with limit -1 gives one part more than the count, so length 3 means exactly two
            // occurrences.
            HostRun.until(() -> run.said("Alice").split("Channel preference saved: default.", -1).length == 3, () -> tail(run, "Alice"));
            run.lines("Alice: back to all");
            until(run, "Bob", "Alice: back to all");
            // After leaving local, Alice's plain line goes to the default channel without the
            // [Local] tag.
            assertFalse(run.said("Bob").contains("[Local] Alice: back to all"), run.said("Bob"));
        }
    }

    @Test
    void nicknamesFollowTheirRulesAndShowInChat() throws Exception {
        // PlaceholderAPI is loaded into this host so the test can read the nickname placeholder
        // directly.
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            run.lines("join Alice", "join Bob", "join Carl", "op Alice", "perm Bob " + WRITE, "perm Bob allium.nick",
                    "perm Bob allium.realname");

            // Bob's attempts before he has the colour grant: a colour code, a name another player
            // holds, a disallowed character, a 33-character name and renaming Alice.
            run.lines("Carl: /nick Charlie", "Bob: /nick &cBobby", "Bob: /nick Carl", "Bob: /nick bad!name",
                    "Bob: /nick " + "x".repeat(33), "Bob: /nick Alice Robert");
            assertTrue(run.said("Carl").contains("I'm sorry, but you do not have permission"), run.said("Carl"));
            until(run, "Bob", "That nickname is unavailable.");
            // Three of those attempts fail with the same message (the colour code, bad!name and
            // the 33 x's), so split with limit -1 yields four parts.
            HostRun.until(() -> run.said("Bob").split("Invalid nickname or formatting permission.", -1).length == 4,
                    () -> tail(run, "Bob"));
            until(run, "Bob", "You don't have permission to do that.");

            // Colour needs allium.nick.color.
            run.lines("perm Bob allium.nick.color", "Bob: /nick &cBobby");
            until(run, "Bob", "Nickname set to ");
            // Bob's lowercase lookup also finds him, so /realname matches nicknames regardless of
            // case.
            run.lines("Bob: hello", "Alice: /realname Bobby", "Bob: /realname bobby");
            until(run, "Alice", "Bobby: hello");
            until(run, "Alice", "Account name(s): Bob");
            until(run, "Bob", "Account name(s): Bob");
            // The raw placeholder holds the nickname without its colour code, "Bobby" rather than
            // "&cBobby".
            HostRun.until(() -> "Bobby".equals(PlaceholderAPI.setPlaceholders(run.host.player("Bob"), "%allium_nickname_raw%")),
                    () -> PlaceholderAPI.setPlaceholders(run.host.player("Bob"), "%allium_nickname_raw%"));

            run.lines("Bob: /nick off");
            until(run, "Bob", "Nickname reset.");
            // After the reset Bob's lines show his account name again; Alice, as op, then renames
            // Bob herself.
            run.lines("Bob: plain again", "Alice: /nick Bob Robert");
            until(run, "Alice", "Bob: plain again");
            until(run, "Alice", "Nickname set to Robert.");
            // The message supplier here only describes the expectation: setting another player's
            // nickname needs allium.nick.others.
            HostRun.until(() -> "Robert".equals(PlaceholderAPI.setPlaceholders(run.host.player("Bob"), "%allium_nickname_raw%")),
                    () -> "others' nicknames need allium.nick.others");
            run.lines("Alice: /realname Nobody");
            until(run, "Alice", "No visible player has that nickname.");
            // The account name the server holds never changes with the nickname.
            assertEquals("Bob", run.host.player("Bob").getName());
        }
    }
}
