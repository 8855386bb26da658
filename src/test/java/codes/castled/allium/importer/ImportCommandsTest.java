/*
 * Runs the /allium import subcommands end to end against one host started once for the whole
 * class. The tests run in a fixed order because each builds on what the earlier ones left. Before
 * the start, old data is written into the temporary server folder: a legacy H2 database with the
 * H2 jar, Essentials userdata and a warp, legacy voucher, config and language files, and a harvest
 * folder. Commands go through the console, where dry runs print a run id that the apply step is
 * given back.
 */
package codes.castled.allium.importer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** /allium import legacy|essentials|tidy|vouchers|config|lang through the stand-in host, on made-up old data. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportCommandsTest {

    /**
     * Alice's UUID owns every legacy row and also appears in Bob's ignore list.
     */
    static final String ALICE = "11111111-1111-1111-1111-111111111111";

    /**
     * Static so one folder serves all tests, matching the single host run shared through run.
     */
    @TempDir
    static Path server;
    private static HostRun run;

    @BeforeAll
    static void start() throws Exception {
        Path data = HostRun.dataFolder(server);
        legacyDatabase(data);
        Path ess = server.resolve("plugins/Essentials");
        // The Essentials layout needs its warps and userdata folders before files are written into
        // them.
        Files.createDirectories(ess.resolve("warps"));
        Files.createDirectories(ess.resolve("userdata"));
        // Bob's file is named by his UUID and holds a balance, nickname, one home, an ignore entry
        // and one mail. The balance is checked later as 125.5.
        Files.writeString(ess.resolve("userdata/22222222-2222-2222-2222-222222222222.yml"), """
                last-account-name: Bob
                money: '125.50'
                nickname: Bobby
                homes:
                  house: {world-name: world, x: 3.5, y: 64, z: -2.5}
                ignore: ['11111111-1111-1111-1111-111111111111']
                mail:
                - {message: hello bob, sender-name: Carol, timestamp: 1700000000000}
                """);
        Files.writeString(ess.resolve("warps/market.yml"), "name: Market\nworld-name: world\nx: 1\ny: 65\nz: 1\n");
        Files.writeString(data.resolve("vouchers.yml"),
                "vouchers:\n  VIP-Pass:\n    Material: NAME_TAG\n    DisplayName: '&6VIP'\n    Commands: ['eco give {player} 50']\n");
        Files.writeString(data.resolve("config.legacy.yml"),
                "version: 3\nchat:\n  format: '<{player}> {message}'\nauto-restart:\n  enabled: true\n");
        Files.writeString(data.resolve("lang.yml"), "no-permission: '&cNope.'\n");
        // An empty harvest folder, one of the paths tidy later archives.
        Files.createDirectories(data.resolve("harvest"));
        // The host starts only after all old data is in place, so every importer finds its files.
        run = HostRun.start(server);
    }

    /** A legacy H2 database (homes, a superseded home, a home in a lost world, a logout, a warp) and the H2 jar in import/. */
    static void legacyDatabase(Path data) throws Exception {
        Files.createDirectories(data.resolve("database"));
        Files.createDirectories(data.resolve("import"));
        // The H2 jar is located through the driver class's code source and copied into import/.
        Path h2 = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(h2, data.resolve("import").resolve(h2.getFileName()));
        // The file URL makes H2 create database/sfcore as a file database, with user sa and an
        // empty password.
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + data.resolve("database/sfcore").toAbsolutePath(), "sa", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE TABLE player_locations (id BIGINT AUTO_INCREMENT PRIMARY KEY, player_uuid VARCHAR(36),"
                    + " location_type VARCHAR(16), home_name VARCHAR(64), world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE,"
                    + " yaw REAL, pitch REAL, timestamp BIGINT)");
            // Alice has two base homes stamped 100 and 200, one home in lost_world and one LOGOUT
            // row. The dry run reports the three HOME rows as 1 to import, 1 blocked and 1
            // skipped.
            s.execute("INSERT INTO player_locations (player_uuid, location_type, home_name, world, x, y, z, yaw, pitch, timestamp)"
                    + " VALUES ('" + ALICE + "', 'HOME', 'base', 'world', 10, 64, 10, 0, 0, 100),"
                    + " ('" + ALICE + "', 'HOME', 'base', 'world', 12, 64, 12, 0, 0, 200),"
                    + " ('" + ALICE + "', 'HOME', 'mine', 'lost_world', 1, 64, 1, 0, 0, 100),"
                    + " ('" + ALICE + "', 'LOGOUT', NULL, 'world', 5, 64, 5, 0, 0, 300)");
            s.execute("CREATE TABLE warps (name VARCHAR(64), world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, yaw REAL,"
                    + " pitch REAL, creator_uuid VARCHAR(36), creator_name VARCHAR(16), is_public BOOLEAN)");
            // A single public warp, shop, created by Alice.
            s.execute("INSERT INTO warps VALUES ('shop', 'world', 0, 65, 0, 0, 0, '" + ALICE + "', 'Alice', TRUE)");
        }
    }

    @AfterAll
    static void stop() {
        // Closing the shared run stops the host after the last ordered test.
        run.close();
    }

    /** Runs the lines, then waits (up to 30 s) until the console has been told {@code until}; returns what it was told. */
    private static String console(String until, String... lines) {
        // Only messages after this count are searched, so text from earlier commands cannot end
        // the wait.
        int before = run.host.received("console").size();
        run.lines(lines);
        // Sixty polls of half a second each bound the wait at about 30 seconds. Each poll rejoins
        // everything received since the lines were sent.
        for (int i = 0; i < 60; i++) {
            List<String> all = run.host.received("console");
            String said = String.join("\n", all.subList(before, all.size()));
            if (said.contains(until)) {
                return said;
            }
            run.lines("wait 0.5");
        }
        // Reaching here means the phrase never arrived, which fails the calling test.
        throw new AssertionError("the console was not told '" + until + "'");
    }

    private static String run(String said, String prefix) {
        // Matches the first run id in the text: the prefix, a dash, eight digits, a dash and six
        // digits.
        Matcher m = Pattern.compile(prefix + "-\\d{8}-\\d{6}").matcher(said);
        assertTrue(m.find(), said);
        return m.group();
    }

    @Test
    @Order(1)
    void legacyDryRunThenApplyImportsHomesWarpsAndLogouts() {
        String dry = console("then run /allium import legacy apply", "/allium import legacy");
        assertTrue(dry.contains("Homes: 1 to import, 0 already there, 0 already imported, 0 conflicts, 1 blocked, 1 skipped."), dry);
        assertTrue(dry.contains("Warps: 1 to import,") && dry.contains("Logout positions: 1 to import,"), dry);
        // The id names the run's folder under import/legacy, where the dry run leaves summary.txt.
        String id = run(dry, "legacy");
        assertTrue(Files.isRegularFile(HostRun.dataFolder(server).resolve("import/legacy/" + id + "/summary.txt")));

        // The apply runs only on an empty server.
        run.lines("join Zed");
        // While Zed is online the apply is refused. Once he quits, the same id is applied.
        assertTrue(console("players are online", "/allium import legacy apply " + id).contains("players are online"));
        run.lines("quit Zed");
        String applied = console("Details are in", "/allium import legacy apply " + id);
        assertTrue(applied.contains("Homes: 1 imported") && applied.contains("Warps: 1 imported")
                && applied.contains("Logout positions: 1 imported"), applied);
        // Applied once only; a new dry run finds everything already imported.
        assertTrue(console("already applied", "/allium import legacy apply " + id).contains("already applied"));
        // Reusing the id is refused, and a fresh dry run now counts the base home as already
        // imported.
        String again = console("then run /allium import legacy apply", "/allium import legacy");
        assertTrue(again.contains("Homes: 0 to import, 0 already there, 1 already imported"), again);
    }

    @Test
    @Order(2)
    void essentialsDryRunThenApply() {
        String dry = console("then run /allium import essentials apply", "/allium import essentials");
        // The Essentials files yield 7 records to import, with nothing present, conflicting or
        // blocked.
        assertTrue(dry.contains("7 to import, 0 present, 0 conflicts, 0 blocked"), dry);
        String applied = console("Details:", "/allium import essentials apply " + run(dry, "essentials"));
        assertTrue(applied.contains("7 applied, 0 adopted, 0 conflicts"), applied);
        // Imported money shows through /balance, so the wait is for "125.5" itself.
        String balance = console("125.5", "/balance Bob");
        assertTrue(balance.contains("125.5"), balance);
        // A second dry run finds nothing left to import.
        String again = console("then run /allium import essentials apply", "/allium import essentials");
        assertTrue(again.contains("0 to import"), again);
    }

    @Test
    @Order(3)
    void vouchersConfigAndLangDryRunThenApplyAndTidyArchivesTheOldFiles() throws Exception {
        Path data = HostRun.dataFolder(server);
        // Each of these imports reports on a dry run and writes only on apply. The VIP-Pass
        // voucher becomes tools/voucher_vip_pass.yml.
        assertTrue(console("Details are in the console", "/allium import vouchers").contains("1 powertool(s) to write"));
        console("Wrote 1 powertool(s)", "/allium import vouchers apply");
        assertTrue(Files.isRegularFile(data.resolve("tools/voucher_vip_pass.yml")));

        // Two legacy settings are found, and applying writes the old chat format into config.yml.
        assertTrue(console("Legacy config:", "/allium import config").contains("2 settings to write"));
        console("Saved legacy settings", "/allium import config apply");
        assertTrue(Files.readString(data.resolve("config.yml")).contains("<{player}> {message}"));

        // The single legacy message is imported into lang/en_US.yml.
        assertTrue(console("Details are in the console", "/allium import lang").contains("1 to write"));
        console("Imported 1 message(s)", "/allium import lang apply");
        assertTrue(Files.readString(data.resolve("lang/en_US.yml")).contains("Nope."));

        // tidy finds five retired paths and archives them, so the harvest folder and vouchers.yml
        // are gone afterwards.
        assertTrue(console("retired paths", "/allium import tidy").contains("Found 5 retired paths"));
        console("Archived 5 paths", "/allium import tidy apply");
        assertTrue(Files.notExists(data.resolve("harvest")) && Files.notExists(data.resolve("vouchers.yml")));
    }
}
