package codes.castled.allium.mail;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J79ScratchTest {
    @TempDir Path server;

    @Test
    void run() throws Exception {
        HostRun.writeConfig(server, t -> t.replace("auto-seconds: 300", "auto-seconds: 1").replace("kick-seconds: 0", "kick-seconds: 3"));
        try (HostRun run = HostRun.start(server, "PlaceholderAPI")) {
            run.lines("join Alice", "join Bob", "join Carl", "op Alice", "perm Bob allium.near", "perm Bob allium.afk", "perm Bob allium.playtime",
                "/tp Carl 300 64 0", "where Carl", "Bob: /near", "Bob: /near 1000", "Bob: /near 500", "Bob: /afk gone fishing", "Bob: /playtime Alice", "Bob: /playtime", "wait 5");
            System.out.println(run.host.transcript());
        }
    }
}
