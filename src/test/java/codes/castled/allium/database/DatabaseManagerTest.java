/*
 * Checks that Allium refuses to start when its storage can't be opened. Each test edits the
 * config, and assertStartRefused starts the host, then looks for a SEVERE log line carrying the
 * expected detail and checks the plugin ended up disabled. One case names an unknown database
 * type; the other points MySQL at a local port with nothing listening.
 */
package codes.castled.allium.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A storage that can't be opened fails the start with the code's own message and disables Allium. */
class DatabaseManagerTest {
    @TempDir
    Path server;

    private void assertStartRefused(String expected) {
        try (HostRun run = HostRun.start(server)) {
            // The fixed prefix and the expected detail must appear on the same log line.
            assertTrue(run.logs().stream().anyMatch(l -> l.startsWith("SEVERE [Allium] Failed to initialize database: ")
                    && l.contains(expected)), String.join("\n", run.logs()));
            assertFalse(run.host.plugin().isEnabled());
        }
    }

    @Test
    void aBadTypeIsRefused() throws IOException {
        HostRun.writeConfig(server, text -> text.replace("type: SQLITE", "type: POSTGRES"));
        assertStartRefused("database.type must be SQLITE or MYSQL, not 'POSTGRES'");
    }

    @Test
    void anUnreachableServerIsRefused() throws IOException {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket right away leaves a port with
        // nothing listening, so the MySQL connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HostRun.writeConfig(server, text -> text.replace("type: SQLITE", "type: MYSQL")
                .replace("host: localhost", "host: 127.0.0.1").replace("port: 3306", "port: " + closedPort));
        assertStartRefused("127.0.0.1:" + closedPort);
    }
}
