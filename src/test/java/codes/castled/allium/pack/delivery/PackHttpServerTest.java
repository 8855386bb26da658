/*
 * Tests PackHttpServer on its own, without a host run. One test starts it on loopback with port 0
 * and checks its binding, its URL, its answers to GET, HEAD and POST, and the byte swap after
 * update(). The other never starts the server and checks only how the URL and host are chosen.
 * pack() hashes its bytes with PackExport.sha1, so the ETag and the URL's file name can be
 * compared with that hash.
 */
package codes.castled.allium.pack.delivery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The self-host HTTP server on 127.0.0.1: serves the pack's bytes at any path, swaps them on update. */
class PackHttpServerTest {

    private static PackSource pack(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new PackSource(bytes, PackExport.sha1(bytes), "test", false);
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    @Test
    void servesThePackOnLoopbackAndSwapsItOnUpdate() throws Exception {
        PackSource first = pack("first pack");
        // Port 0 lets the system choose a free port; port() then reports the real one, which the
        // URL and the binding checks use.
        PackHttpServer http = new PackHttpServer("127.0.0.1", 0, first, null);
        http.start();
        try {
            assertTrue(http.isRunning() && http.port() > 0);
            // matchesBinding accepts both the configured port 0 and the port actually bound, but
            // not a different host.
            assertTrue(http.matchesBinding("127.0.0.1", 0) && http.matchesBinding("127.0.0.1", http.port()));
            assertFalse(http.matchesBinding("0.0.0.0", 0));
            // With an empty public URL, public host and server IP, the URL falls back to the bind
            // host and the real port, and the file name carries the SHA-1.
            String url = http.packUrl("", "", "");
            assertEquals("http://127.0.0.1:" + http.port() + "/allium-" + first.sha1() + ".zip", url);

            HttpURLConnection get = open(url, "GET");
            assertEquals(200, get.getResponseCode());
            assertEquals("\"" + first.sha1() + "\"", get.getHeaderField("ETag"));
            assertArrayEquals(first.bytes(), get.getInputStream().readAllBytes());
            // Any path gets the pack, and HEAD still reports the full Content-Length even though
            // it sends no body.
            HttpURLConnection head = open("http://127.0.0.1:" + http.port() + "/any/path", "HEAD");
            assertEquals(200, head.getResponseCode());
            assertEquals(String.valueOf(first.bytes().length), head.getHeaderField("Content-Length"));
            // Methods other than GET and HEAD get 405, as POST shows here.
            assertEquals(405, open(url, "POST").getResponseCode());

            PackSource second = pack("second, longer pack");
            // The old URL is reused after update(): since the path is ignored, a cached link gets
            // the new, longer bytes.
            http.update(second);
            assertArrayEquals(second.bytes(), open(url, "GET").getInputStream().readAllBytes());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            http.stop();
        }
        assertFalse(http.isRunning());
    }

    @Test
    void theUrlPrefersPublicUrlThenPublicHostThenServerIp() {
        PackHttpServer http = new PackHttpServer("127.0.0.1", 8123, pack("p"), null);
        // A non-empty public URL wins outright and is returned unchanged, whatever the server IP
        // is.
        assertEquals("https://cdn.example/p.zip", http.packUrl("", "https://cdn.example/p.zip", "10.0.0.2"));
        assertEquals("packs.example", http.resolveHost("packs.example", "10.0.0.2"));
        assertEquals("10.0.0.2", http.resolveHost("", "10.0.0.2"));
        // A wildcard server IP is not reachable as a host, so it falls back to loopback.
        assertEquals("127.0.0.1", http.resolveHost("", "0.0.0.0"));
    }
}
