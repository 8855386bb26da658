/*
 * Checks that Allium starts on a test host with all its modules, and that a second start in the
 * same folder keeps its stored homes, balances and config text. It also checks a start against a
 * MariaDB server when one is configured through environment variables, and that a reload with a
 * broken module file is refused. Each test gets a fresh server folder from @TempDir. HostRun.start
 * boots the host there, lines feeds it scripted joins, permissions and commands, and said and logs
 * read back what a player, the console or the log received. Closing the run stops the host.
 */
package codes.castled.allium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the stand-in host runs Allium with every module, and a second start keeps its data. */
class StartTest {
    /**
     * The number of "Module [...] enabled." lines a full start logs; the MariaDB test expects one
     * fewer because the economy refuses that database.
     */
    private static final int MODULES = 22;

    @TempDir
    Path server;

    /**
     * Counts only whole log lines of the exact enable form whose module name is lowercase letters,
     * so a module named with digits or hyphens would not be counted.
     */
    private static long enabledModules(List<String> logs) {
        return logs.stream().filter(l -> l.matches("INFO \\[Allium\\] Module \\[[a-z]+\\] enabled\\.")).count();
    }

    @Test
    void startsEveryModuleAnswersAPlayerAndStopsCleanly() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            List<String> logs = run.logs();
            // The whole log is the failure message, so a count that falls short shows which module
            // line is missing.
            assertEquals(MODULES, enabledModules(logs), String.join("\n", logs));
            assertTrue(logs.stream().noneMatch(l -> l.contains("Failed to enable module")));
            assertTrue(logs.contains("INFO [Allium] Allium v1.0.0 enabled."));
            Path data = HostRun.dataFolder(server);
            // The four files a first start must create in the data folder: the main config, the
            // English language file, the item key file and the SQLite database.
            for (String file : List.of("config.yml", "lang/en_US.yml", ".item-hmac-secret", "allium.db")) {
                assertTrue(Files.exists(data.resolve(file)), file);
            }

            // Script forms used here: "join" brings a player in, "perm" grants one permission,
            // "Name: /cmd" runs a command as that player, and a bare "/cmd" runs it from the
            // console.
            run.lines("join Alice", "perm Alice allium.help", "Alice: /help", "/allium version");
            assertTrue(run.said("Alice").contains("Help Menu"), run.said("Alice"));
            assertTrue(run.said("console").contains("Running Allium v1.0.0"));
            run.lines("quit Alice");
            // The host is stopped inside the try, before close, so the disable line can still be
            // read from the run's logs.
            run.host.stop();
            assertTrue(run.logs().contains("INFO [Allium] Allium disabled."));
        }
    }

    @Test
    void aSecondStartKeepsWhatTheFirstStoredAndItsConfig() throws Exception {
        // The first run stores a home and a payment of 25 and then closes, which stops the host so
        // the second start must read them back from storage.
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "op Alice", "Alice: /sethome base", "Alice: /pay Bob 25");
        }
        Path config = HostRun.dataFolder(server).resolve("config.yml");
        // The config text is captured after the first run so the second start can be shown to
        // leave it untouched.
        String before = Files.readString(config);
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "op Alice", "op Bob", "Alice: /homes", "Bob: /balance");
            assertTrue(run.said("Alice").contains("base"), run.said("Alice"));
            // 125 is a starting balance of 100 plus the 25 paid in the first run, so finding it
            // shows the balance came from storage.
            assertTrue(run.said("Bob").contains("125"), run.said("Bob"));
            assertEquals(before, Files.readString(config));
        }
    }

    @Test
    void startsOnMariaDb() throws Exception {
        String host = System.getenv("ALLIUM_TEST_MYSQL_HOST");
        // assumeTrue skips rather than fails this test when no database host is given in the
        // environment.
        assumeTrue(host != null, "no MariaDB server configured");
        // The config is rewritten before start by exact text replacement of default lines, so each
        // search string must match the default config word for word or that setting keeps its
        // default.
        HostRun.writeConfig(server, text -> text
                .replace("type: SQLITE", "type: MARIADB")
                .replace("host: localhost", "host: " + host)
                .replace("port: 3306", "port: " + System.getenv("ALLIUM_TEST_MYSQL_PORT"))
                .replace("database: allium", "database: " + System.getenv("ALLIUM_TEST_MYSQL_DATABASE"))
                .replace("username: allium", "username: " + System.getenv("ALLIUM_TEST_MYSQL_USER"))
                .replace("password: ''", "password: '" + System.getenv("ALLIUM_TEST_MYSQL_PASSWORD") + "'"));
        try (HostRun run = HostRun.start(server)) {
            List<String> logs = run.logs();
            assertTrue(logs.contains("INFO [Allium] Allium v1.0.0 enabled."), String.join("\n", logs));
            // The economy keeps its own refusal of anything but SQLite; every other module runs.
            assertEquals(MODULES - 1, enabledModules(logs), String.join("\n", logs));
            run.lines("join Alice", "op Alice", "Alice: /sethome base", "Alice: /homes");
            assertTrue(run.said("Alice").contains("base"), run.said("Alice"));
        }
    }

    @Test
    void aReloadWithABrokenFileIsRefusedAndKeepsTheSettings() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            Path rtp = HostRun.dataFolder(server).resolve("rtp.yml");
            // An unclosed flow sequence makes the YAML unparseable.
            Files.writeString(rtp, "locations: [unclosed\n");
            run.lines("/allium reload");
            assertTrue(run.said("console").contains("Reload failed"), run.said("console"));
            assertTrue(run.logs().stream().anyMatch(l -> l.contains("rtp.yml")), String.join("\n", run.logs()));
            // A refused reload must leave the rtp module running on its earlier settings rather
            // than disabling it.
            assertTrue(run.logs().stream().noneMatch(l -> l.contains("Module [rtp] disabled")));
        }
    }
}
