/*
 * Runs the private messaging commands through a host and checks each player's received chat. Most
 * checks use until to wait for the expected line. The first test covers who /reply reaches under
 * each /rtoggle mode, the command aliases, social spy and the self or unknown target errors. The
 * second test first rewrites the language file so received messages play a sound. It then checks
 * ignores, the accept toggle and the per-player sound volume.
 */
package codes.castled.allium.messaging;

import static codes.castled.allium.HostRun.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /msg, /reply, /rtoggle, /ignore, /unignore, /msgtoggle, /messagesounds and /socialspy through the host. */
class PrivateMessagesTest {

    @TempDir
    Path server;

    /**
     * Grants the six messaging nodes to a player.
     */
    private static void messenger(HostRun run, String name) {
        for (String node : List.of("msg", "reply", "ignore", "msgtoggle", "rtoggle", "messagesounds")) {
            run.lines("perm " + name + " allium." + node);
        }
    }

    @Test
    void messagesRepliesAndWhoReplyTargets() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            // Bob has no nodes yet, so his /msg is refused.
            run.lines("join Alice", "join Bob", "join Carl", "op Alice", "Bob: /msg Alice hi");
            // /msg is Allium's (over the server's own) and needs allium.msg.
            assertTrue(run.said("Bob").contains("I'm sorry, but you do not have permission"), run.said("Bob"));
            messenger(run, "Bob");
            messenger(run, "Carl");

            // Carl has never been messaged. Alice's reply goes to Bob, who messaged her last, and
            // /tell works as /msg.
            run.lines("Carl: /r nobody", "Bob: /tell Alice hi alice", "Alice: /r hey bob");
            until(run, "Carl", "You have nobody to reply to.");
            until(run, "Alice", "[Bob → me] hi alice");
            until(run, "Bob", "[Alice → me] hey bob");

            // Spy is on for Bob's /w and Carl's reply, then off before Bob's /pm, so Alice sees
            // only the first two.
            run.lines("Alice: /socialspy", "Bob: /w Carl psst", "Carl: /r back", "Alice: /socialspy off", "Bob: /pm Carl unseen");
            until(run, "Alice", "[Spy] [Bob → Carl] psst");
            until(run, "Alice", "[Spy] [Carl → Bob] back");
            until(run, "Carl", "[Bob → me] unseen");
            assertFalse(run.said("Alice").contains("unseen"), run.said("Alice"));

            // Bob last heard from Carl, and last wrote to Carl; Alice then writes to him.
            run.lines("Alice: /m Bob ping", "Bob: /r to the last sender", "Bob: /rtoggle", "Bob: /r to the last recipient");
            until(run, "Alice", "[Bob → me] to the last sender");
            until(run, "Bob", "Reply now targets the last player you messaged.");
            until(run, "Alice", "[Bob → me] to the last recipient");
            // In last-recipient mode, /msg Carl moves the reply target to Carl, and the second
            // /rtoggle switches back.
            run.lines("Bob: /msg Carl hello", "Bob: /r follows the recipient", "Bob: /rtoggle");
            until(run, "Carl", "[Bob → me] follows the recipient");
            until(run, "Bob", "Reply now targets the last player who messaged you.");

            // Bob messaging himself and an unknown name are both refused.
            run.lines("Bob: /msg Bob me", "Bob: /msg Nobody hi");
            until(run, "Bob", "You can't message yourself.");
            until(run, "Bob", "Player Nobody not found.");
        }
    }

    @Test
    void ignoresAndToggleRefuseUnlessBypassedAndSoundsFollowThePreference() throws Exception {
        // A sound on the received line, as a server would set in its language file.
        Path lang = HostRun.dataFolder(server).resolve("lang/en_US.yml");
        Files.createDirectories(lang.getParent());
        // Starts from the bundled language file. The assertion guards the replace below, which
        // would otherwise add nothing if the received block changed.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("lang/en_US.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String received = "  received:\n  - '&7[&f{sender} &7→ &fme&7] &f{message}'\n";
            assertTrue(text.contains(received));
            // Appends a sound action under the received line in the copy placed in the data
            // folder.
            Files.writeString(lang, text.replace(received, received + "  - '[sound] entity.experience_orb.pickup'\n"));
        }
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "join Carl", "op Alice");
            messenger(run, "Bob");
            messenger(run, "Carl");

            // The repeat, the self ignore and the ignore of Alice, who is an op here, are each
            // refused with a distinct line.
            run.lines("Bob: /ignore Carl", "Bob: /ignore Carl", "Bob: /ignore Bob", "Bob: /ignore Alice");
            until(run, "Bob", "You are now ignoring Carl.");
            until(run, "Bob", "You are already ignoring Carl.");
            until(run, "Bob", "You can't ignore yourself.");
            until(run, "Bob", "You can't ignore Alice.");
            run.lines("Carl: /msg Bob are you there", "Bob: /ignore");
            until(run, "Carl", "Bob can't receive messages right now.");
            until(run, "Bob", "You are ignoring: Carl");
            assertFalse(run.said("Bob").contains("are you there"), run.said("Bob"));
            run.lines("Bob: /unignore Carl", "Carl: /msg Bob again");
            until(run, "Bob", "You are no longer ignoring Carl.");
            until(run, "Bob", "[Carl → me] again");
            // The host prints played sounds with the namespaced key, then the volume and the
            // pitch.
            until(run, "Bob", "[sound] minecraft:entity.experience_orb.pickup 1.00 1.00");

            // With the toggle off, Carl is refused but Alice's message still arrives.
            run.lines("Bob: /msgtoggle", "Carl: /msg Bob toggled off", "Alice: /msg Bob staff again", "Bob: /msgtoggle on");
            until(run, "Bob", "You no longer accept private messages.");
            until(run, "Carl", "Bob can't receive messages right now.");
            until(run, "Bob", "[Alice → me] staff again");
            until(run, "Bob", "You now accept private messages.");
            assertFalse(run.said("Bob").contains("toggled off"), run.said("Bob"));

            // The message sound follows the player's volume; muted plays none.
            run.lines("Bob: /mfx volume 0.5", "Carl: /msg Bob half");
            until(run, "Bob", "Message sound volume set to 0.5.");
            until(run, "Bob", "[sound] minecraft:entity.experience_orb.pickup 0.50 1.00");
            run.lines("Bob: /mfx toggle", "Carl: /msg Bob quiet", "Bob: /mfx reset");
            until(run, "Bob", "You now follow the server's message sound volume, 1.");
            // Takes Bob's received lines from the quiet message on; none of them may be a sound,
            // since /mfx toggle muted him.
            List<String> lines = run.host.received("Bob");
            List<String> muted = lines.subList(lines.indexOf("[Carl → me] quiet"), lines.size());
            assertTrue(muted.stream().noneMatch(l -> l.startsWith("[sound]")), String.join("\n", muted));
            // A non-numeric volume is refused and the setting stays unchanged.
            run.lines("Bob: /mfx volume loud");
            until(run, "Bob", "'loud' is not a volume from 0 to 1; nothing changed.");
        }
    }
}
