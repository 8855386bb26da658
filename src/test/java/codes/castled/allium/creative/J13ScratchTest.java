package codes.castled.allium.creative;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J13ScratchTest {
    @TempDir Path server;

    @Test
    void creative() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Staff", "perm Staff allium.alerts", "perm Alice allium.gamemode",
                "/give Alice dirt 5", "inv Alice",
                "/gamemode creative Alice", "inv Alice", "Alice: /gamemode creative",
                "inv Alice", "perm Alice allium.gamemode.creative.place", "perm Alice allium.gamemode.creative.break",
                "hold Alice 0", "inv Alice",
                "/gamemode survival Alice", "inv Alice",
                "op Alice", "Alice: /cm", "menu Alice", "Alice: /cm player Alice list", "Alice: /cm player Alice check place",
                "Alice: /cm player Alice add place");
            System.out.println(run.host.transcript());
        }
    }
}
