package codes.castled.allium.mail;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J79ScratchTest {
    @TempDir Path server;

    @Test
    void run() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "join Carl", "op Alice",
                "Bob: /msg Alice hi", "perm Bob allium.msg", "perm Bob allium.reply", "perm Carl allium.msg", "perm Carl allium.reply",
                "perm Bob allium.ignore", "perm Bob allium.msgtoggle", "perm Bob allium.rtoggle", "perm Bob allium.messagesounds",
                "Bob: /msg Alice hi alice", "wait 0.5", "Alice: /r hey bob", "wait 0.5", "Carl: /r nobody", "Bob: /tell Carl yo", "wait 0.5", "Carl: /r back", "wait 0.5",
                "Alice: /socialspy", "Bob: /w Carl spied?", "wait 0.5", "Alice: /socialspy off",
                "Bob: /ignore Carl", "wait 0.5", "Carl: /msg Bob you there", "wait 0.5", "Bob: /ignore", "wait 0.5", "Bob: /unignore Carl", "wait 0.5", "Carl: /msg Bob again", "wait 0.5",
                "Bob: /msgtoggle", "wait 0.5", "Carl: /msg Bob toggled", "wait 0.5", "Alice: /msg Bob bypass", "wait 0.5", "Bob: /msgtoggle on", "wait 0.5",
                "Bob: /rtoggle", "Bob: /r who", "wait 0.5", "Bob: /rtoggle",
                "Bob: /mfx", "Bob: /mfx volume 0.5", "Bob: /mfx toggle", "Bob: /mfx reset", "wait 0.5",
                "Bob: /msg Bob self", "Bob: /msg Nobody hi", "Bob: /ignore Bob", "wait 0.5");
            System.out.println(run.host.transcript());
        }
    }
}
