/*
 * Runs /mail through a host and checks mailbox contents, gift items and placeholders. Mail work
 * finishes asynchronously, so the checks use until to poll for the expected chat line or condition
 * rather than asserting at once. The first test follows one mailbox through sending, gifting,
 * claiming, deleting, clearing and a rejoin notice. The second test shrinks the mailbox size and
 * the send limit in the config. It then checks refused sends, the rate window and ignores with
 * their bypass node.
 */
package codes.castled.allium.mail;

import static codes.castled.allium.HostRun.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import codes.castled.allium.PluginStart;
import codes.castled.allium.module.MailModule;
import java.nio.file.Path;
import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /mail through the host: text mail, gifts claimed once, the join note, placeholders, limits and ignores. */
class MailTest {

    @TempDir
    Path server;

    /** Mail work runs on the mail worker; waits until the player (or console) has received the text. */
    private static void mailer(HostRun run, String name) {
        // Grants the read, send and gift nodes to the named player or console sender.
        run.lines("perm " + name + " allium.mail", "perm " + name + " allium.mail.send", "perm " + name + " allium.mail.gift");
    }

    @Test
    void sendReadGiftClaimOnceDeleteClearAndTheJoinNote() throws Exception {
        // PlaceholderAPI is loaded so the allium placeholders can be resolved against Bob.
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            run.lines("join Alice", "join Bob");
            mailer(run, "Alice");
            mailer(run, "Bob");
            run.lines("Alice: /mail send Bob hello there");
            until(run, "Bob", "New mail from Alice.");
            // The unread count placeholder reaches 1 once the mail is stored.
            until(() -> PlaceholderAPI.setPlaceholders(run.host.player("Bob"), "%allium_mail_unread%").equals("1"),
                    () -> "unread placeholder stays at 0");

            run.lines("/give Alice diamond 5", "Alice: /mail gift Bob 3 for you");
            until(run, "Alice", "Gift of 3 item(s) sent to Bob.");
            run.lines("inv Alice");
            // Gifting took 3 of the 5 diamonds, so 2 remain in slot 0.
            assertTrue(run.said("Alice").contains("[inventory] 0: DIAMOND x2"), run.said("Alice"));
            until(() -> PlaceholderAPI.setPlaceholders(run.host.player("Bob"), "%allium_mail_gifts%").equals("1"),
                    () -> "gift placeholder stays at 0");

            run.lines("Bob: /mail");
            // The gift is listed as number 2 after the text mail, which is number 1.
            until(run, "Bob", "[2] Gift from Alice");
            assertTrue(run.said("Bob").contains("[1] From Alice"), run.said("Bob"));
            // A gift holds items: it is claimed, not deleted.
            run.lines("Bob: /mail delete 2");
            until(run, "Bob", "Gift 2 still holds items; claim it first.");
            run.lines("Bob: /mail claim 2");
            until(run, "Bob", "Claimed gift 2: 3 item(s).");
            // Reaches the MailService through the plugin's module manager, so the test can poll
            // its busy state for Bob.
            MailService mail = ((MailModule) ((PluginStart) run.host.server().getPluginManager().getPlugin("Allium"))
                    .getModuleManager().getModule("mail")).mail();
            // The second claim starts only after the first has fully finished, so it meets the
            // claimed gift rather than an in-flight claim.
            until(() -> !mail.busy(run.host.player("Bob")), () -> "the claim never finished");
            run.lines("Bob: /mail claim 2");
            // A claimed gift is gone from Bob's mailbox.
            until(run, "Bob", "You have no mail 2.");
            run.lines("inv Bob");
            assertTrue(run.said("Bob").contains("[inventory] 0: DIAMOND x3"), run.said("Bob"));

            run.lines("Bob: /mail delete 1");
            until(run, "Bob", "Mail 1 deleted.");
            // The wait lets /mail mark the console's mail read before clear runs. With mail 1
            // deleted and the gift claimed, that mail is the only read one left.
            run.lines("/mail send Bob from the console", "Bob: /mail", "wait 0.5", "Bob: /mail clear");
            until(run, "Bob", "Deleted 1 read mail.");

            // Unread mail waiting at a join is announced.
            run.lines("Alice: /mail send Bob while you were away", "quit Bob");
            until(run, "Alice", "Mail sent to Bob.");
            run.lines("join Bob");
            until(run, "Bob", "You have 1 unread mail. /mail read");
        }
    }

    @Test
    void mailboxSizeRateLimitIgnoresAndTheirBypass() throws Exception {
        // Mailbox size 2 and 3 sends per window. The replacements need the exact default text, and
        // without it the config stays unchanged.
        HostRun.writeConfig(server, config -> config.replace("mailbox-size: 50", "mailbox-size: 2")
                .replace("    sends: 10\n", "    sends: 3\n"));
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "join Carl", "join Dave");
            mailer(run, "Alice");
            mailer(run, "Carl");
            run.lines("perm Bob allium.ignore", "Alice: /mail send Bob one", "Alice: /mail send Bob two");
            // Splitting with limit -1 keeps trailing pieces, so length 3 means the confirmation
            // appeared exactly twice.
            until(() -> run.said("Alice").split("Mail sent to Bob.", -1).length == 3, () -> run.said("Alice"));
            run.lines("Alice: /mail send Bob three");
            // Bob already holds 2 mails, the reduced limit.
            until(run, "Alice", "Bob's mailbox is full.");
            // The refused send was not counted: the third send of the window still goes out, the fourth does not.
            run.lines("Alice: /mail send Carl three");
            until(run, "Alice", "Mail sent to Carl.");
            run.lines("Alice: /mail send Carl four");
            until(run, "Alice", "You can send at most 3 mail every 60s.");

            // Bob and Dave both ignore Carl, and the wait lets the ignores settle before Carl
            // sends.
            run.lines("perm Dave allium.ignore", "Bob: /ignore Carl", "Dave: /ignore Carl", "wait 0.5",
                    "Carl: /mail send Bob let me in");
            until(run, "Carl", "Bob can't receive mail right now.");
            // allium.msg.bypass.ignore reaches a player who ignores the sender.
            run.lines("perm Carl allium.msg.bypass.ignore", "Carl: /mail send Dave urgent");
            until(run, "Carl", "Mail sent to Dave.");
            until(run, "Dave", "New mail from Carl.");
        }
    }
}
