package codes.castled.allium.moderation;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J8ScratchTest {
    @TempDir Path server;

    @Test
    void scratch() throws Exception {
        String[] lines = System.getProperty("j8.lines", "").split("\\|");
        HostRun.writeConfig(server, t -> t.replace("ip-ban-enabled: false", "ip-ban-enabled: true").replace("rate-limit-millis: 1000", "rate-limit-millis: 0"));
        try (HostRun run = HostRun.start(server)) {
            run.lines(java.nio.file.Files.readAllLines(Path.of("/tmp/j8/lines.txt")).toArray(String[]::new));
            run.host.stop();
            java.nio.file.Files.write(Path.of("/tmp/j8/out.txt"), run.host.transcript());
        }
    }
}
