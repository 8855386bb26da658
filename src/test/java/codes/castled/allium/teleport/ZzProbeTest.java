package codes.castled.allium.teleport;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZzProbeTest {
    @TempDir Path server;

    @Test
    void probe() throws Exception {
        HostRun.writeConfig(server, t -> t.replace("request-expiry-seconds: 60", "request-expiry-seconds: 1").replace("tpa: 0", "tpa: 30"));
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "join Carl", "perm Alice allium.tpa", "perm Bob allium.tpaccept", "op Carl",
                "Alice: /tpa Bob", "wait 2", "Bob: /tpaccept",
                "Alice: /tpa Bob", "Carl: /tpa Bob", "Bob: /tpaccept", "Carl: /tppos 2 64 2", "wait 1", "Bob: /tpaccept Carl", "wait 1", "Carl: /tppos 5 64 5", "wait 4", "where Carl", "Carl: /tppos 5 64 9", "wait 1", "Carl: /tppos 5 64 9", "wait 4", "where Carl");
            Location end = run.host.server().callOnMain(() -> {
                var p = run.host.player("Carl");
                p.teleport(new Location(run.host.server().getWorld("world_the_end"), 20.5, 75, 20.5), PlayerTeleportEvent.TeleportCause.END_GATEWAY);
                return p.getLocation();
            });
            System.out.println("END " + end);
            run.lines("/pt give Carl allium:handcuffs", "hold Carl 0", "inv Carl", "interact Carl Bob", "where Bob", "Carl: /tppos 5 64 0", "wait 4", "where Bob", "/unrestrain Bob", "interact Carl Alice", "/unrestrain");
            System.out.println("=====\n" + String.join("\n", run.host.transcript().stream().filter(l -> !l.contains("[log INFO")).toList()));
        }
    }
}
