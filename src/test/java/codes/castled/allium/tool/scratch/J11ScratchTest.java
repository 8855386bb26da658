package codes.castled.allium.tool.scratch;

import codes.castled.allium.HostRun;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J11ScratchTest {
    @TempDir Path server;

    @Test
    void run() throws Exception {
        Path tools = HostRun.dataFolder(server).resolve("tools");
        Files.createDirectories(tools);
        Files.writeString(tools.resolve("broken.yml"), "schema: 1\nid: allium:broken\nbehavior: allium:powertool\nbogus: 1\n");
        try (HostRun run = HostRun.start(server)) {
            run.lines("/pt list");
            System.out.println(run.host.transcript());
        }
    }
}
