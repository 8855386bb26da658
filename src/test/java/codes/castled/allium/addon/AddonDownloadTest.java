/*
 * Serves add-on release jars from a local HTTP server and checks Allium's download at start and
 * its /allium addon commands. @BeforeAll builds Crops and Ores jars under v1.0.0/ in a temporary
 * release tree. It then starts the server on a free port, rewrites the config to turn
 * auto-download on, point it at that server with release 1.0.0 and switch crops on, and starts the
 * host once for the class. The tests then run console commands, reading the replies through
 * saidDuring and the stored on/off switch through enabledInFile.
 */
package codes.castled.allium.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /allium addon list|download|enable|disable and the auto-download at start, from a release server on 127.0.0.1. */
class AddonDownloadTest {

    /**
     * The temporary folder the host runs in.
     */
    @TempDir
    static Path server;
    /**
     * The release tree the HTTP server serves from.
     */
    @TempDir
    static Path releases;
    private static HttpServer http;
    private static HostRun run;

    @BeforeAll
    static void start() throws Exception {
        // Each jar is named Addon-<Name>-1.0.0.jar, the same file name the tests then look for in
        // addons/.
        for (String name : List.of("Crops", "Ores")) {
            String pkg = name.toLowerCase();
            AddonJars.build(releases.resolve("v1.0.0/Addon-" + name + "-1.0.0.jar"),
                    "name: " + name + "\nversion: '1.0.0'\nmain: " + pkg + ".Main\nallium-api: '^1.0'\ndepend: [Allium]\n",
                    Map.of(pkg + "/Main.java", "package " + pkg + ";\npublic final class Main extends codes.castled.allium.api.AlliumAddon {\n"
                            + "    @Override protected void onAddonEnable(codes.castled.allium.api.AddonConnection c) {}\n}\n"));
        }
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/releases/", exchange -> {
            // The request path after /releases/ is resolved against the release tree, so
            // "/releases/v1.0.0/Addon-Ores-1.0.0.jar" maps to that file.
            Path file = releases.resolve(exchange.getRequestURI().getPath().substring("/releases/".length()));
            // A missing file, or an empty one, is answered with 404; a response length of -1 means
            // no body is sent.
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/releases";
        // Only crops is switched on, so only its jar should be fetched at start, while ores stays
        // not installed until downloaded.
        HostRun.writeConfig(server, text -> text
                .replace("auto-download: false", "auto-download: true")
                .replace("release-base-url: https://addons.example/releases/download", "release-base-url: " + base)
                .replace("release-version: ''", "release-version: '1.0.0'")
                .replace("enabled: {}", "enabled:\n    crops: true"));
        run = HostRun.start(server);
    }

    @AfterAll
    static void stop() {
        run.close();
        http.stop(0);
    }

    private static String saidDuring(String... lines) {
        int before = run.host.received("console").size();
        run.lines(lines);
        List<String> all = run.host.received("console");
        return String.join("\n", all.subList(before, all.size()));
    }

    /**
     * Reloads config.yml from disk on each call, so it sees what a command has just saved; a
     * missing key reads as false.
     */
    private static boolean enabledInFile(String key) {
        return YamlConfiguration.loadConfiguration(HostRun.dataFolder(server).resolve("config.yml").toFile())
                .getBoolean("addons.enabled." + key);
    }

    @Test
    void anEnabledOfficialAddonIsDownloadedAtStartAndLoaded() {
        assertTrue(Files.isRegularFile(HostRun.dataFolder(server).resolve("addons/Addon-Crops-1.0.0.jar")));
        assertTrue(run.host.server().getPluginManager().isPluginEnabled("Crops"));
        String list = saidDuring("/allium addon list");
        assertTrue(list.contains("Crops (crops): enabled (running)"), list);
        assertTrue(list.contains("Ores (ores): not installed"), list);
    }

    @Test
    void downloadInstallsTheJarAndSwitchesItOnThenDisableAndEnableFlipTheSwitch() {
        // "wait 2" leaves time for the download before the new console replies are collected.
        String said = saidDuring("/allium addon download ores", "wait 2");
        assertTrue(said.contains("Addon-Ores-1.0.0.jar"), said);
        assertTrue(Files.isRegularFile(HostRun.dataFolder(server).resolve("addons/Addon-Ores-1.0.0.jar")));
        assertTrue(enabledInFile("ores"));
        // Ores was installed while the host runs, so it is listed as needing a restart to load.
        assertTrue(saidDuring("/allium addon list").contains("Ores (ores): enabled (restart to load)"));
        // A second download finds the jar already there.
        assertTrue(saidDuring("/allium addon download ores").contains("Addon-Ores-1.0.0.jar"));

        saidDuring("/allium addon disable ores");
        assertEquals(false, enabledInFile("ores"));
        assertTrue(saidDuring("/allium addon list").contains("Ores (ores): disabled (jar installed)"));
        saidDuring("/allium addon enable ores");
        assertTrue(enabledInFile("ores"));
    }

    @Test
    void aDownloadTheServerDoesNotHaveFailsAndInstallsNothing() {
        // curios is not in the release tree, so the server answers 404 and nothing is written;
        // "nosuch" gets a reply that names it.
        String said = saidDuring("/allium addon download curios", "wait 2");
        assertTrue(said.contains("HTTP 404"), said);
        assertTrue(Files.notExists(HostRun.dataFolder(server).resolve("addons/Addon-Curios-1.0.0.jar")));
        assertTrue(saidDuring("/allium addon download nosuch").contains("nosuch"));
    }
}
