/*
 * Creates an H2 file database with a player_locations table, copies it through
 * LegacyH2Source.snapshot and reads the copy through a driver loaded from a list of jars. It
 * checks the copy's byte count and sha256. The driver search must pass over a jar without the
 * driver, and a file that is no jar must fail it. The read-only connection must refuse a DELETE.
 * LegacyAlliumReader then keeps the newest home per name and the newest logout per player, and
 * reports unnamed homes, other location types and the missing warps table.
 */
package codes.castled.allium.importer.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The legacy database read: a copy with its hash, the H2 driver from a jar, read-only access, and what the reader keeps. */
class LegacyH2ReadTest {

    private static final String A = "11111111-1111-1111-1111-111111111111";

    @TempDir
    Path dir;

    @Test
    void theCopyIsReadOnlyThroughTheJarsDriverAndKeepsTheNewestRowPerHomeAndPlayer() throws Exception {
        // H2 stores this database as sfcore.mv.db; the try block closes the connection before the
        // file is copied.
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("sfcore").toAbsolutePath(), "sa", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE TABLE player_locations (id BIGINT PRIMARY KEY, player_uuid VARCHAR(36), location_type VARCHAR(16),"
                    + " home_name VARCHAR(64), world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, yaw REAL, pitch REAL, timestamp BIGINT)");
            // The rows are two base homes for A where the newest timestamp wins, one nameless
            // home, two logouts with equal timestamps where the higher id wins, and one DEATH row.
            s.execute("INSERT INTO player_locations VALUES"
                    + " (1, '" + A + "', 'HOME', 'base', 'world', 1, 64, 1, 0, 0, 500),"   // newest by timestamp wins over a higher id
                    + " (2, '" + A + "', 'HOME', 'base', 'world', 2, 64, 2, 0, 0, 100),"
                    + " (3, '" + A + "', 'HOME', NULL, 'world', 3, 64, 3, 0, 0, 100),"
                    + " (4, '" + A + "', 'LOGOUT', NULL, 'world', 4, 64, 4, 0, 0, 100),"
                    + " (5, '" + A + "', 'LOGOUT', NULL, 'world', 5, 64, 5, 0, 0, 100),"  // same time: the higher id wins
                    + " (6, '" + A + "', 'DEATH', NULL, 'world', 6, 64, 6, 0, 0, 100)");
        }
        Path source = dir.resolve("sfcore.mv.db");
        // Copies the database to run/source.mv.db; a second copy to another path must give the
        // same sha256, so the hash follows the file's bytes and not where the copy lands.
        LegacyH2Source.Snapshot snapshot = LegacyH2Source.snapshot(source, dir.resolve("run/source.mv.db"));
        assertEquals(Files.size(source), snapshot.bytes());
        assertEquals(snapshot.sha256(), LegacyH2Source.snapshot(source, dir.resolve("run2/source.mv.db")).sha256());

        // The file the H2 driver class was loaded from on the test class path.
        Path jar = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path notDriver = dir.resolve("other.jar");
        // A valid jar whose only entry is plugin.yml, so it holds no H2 driver.
        try (var out = new java.util.jar.JarOutputStream(Files.newOutputStream(notDriver))) {
            out.putNextEntry(new java.util.jar.JarEntry("plugin.yml"));
        }
        // notDriver is listed first; load passes over it and returns a source for the jar that has
        // the driver.
        try (LegacyH2Source h2 = LegacyH2Source.load(List.of(notDriver, jar)).orElseThrow()) {
            assertEquals(jar, h2.jar());
            LegacyAlliumSnapshot data;
            try (Connection c = h2.openReadOnly(snapshot.copy(), "sa", "")) {
                assertThrows(SQLException.class, () -> c.createStatement().execute("DELETE FROM player_locations"));
                // Read while the read-only connection is open; the inner try closes it before the
                // asserts run.
                data = LegacyAlliumReader.read(c);
            }
            assertEquals(1, data.homes().size());
            assertEquals(1, data.homes().get(0).id());
            // Row 2 loses to row 1 by timestamp even though its id is higher.
            assertEquals(List.of(2L), data.supersededHomes().stream().map(LegacyAlliumSnapshot.SupersededHome::id).toList());
            // Row 3, the HOME with a NULL name, is only counted.
            assertEquals(1, data.unnamedHomes());
            assertEquals(5, data.logouts().get(0).id());
            // Row 4 is the older of the two logouts.
            assertEquals(1, data.supersededLogouts());
            assertEquals(Map.of("DEATH", 1L), data.otherLocationTypes());
            assertTrue(data.notes().contains("no warps table"), data.notes().toString());
        }
        // With no driver jar in the list, load gives an empty Optional rather than an error.
        assertTrue(LegacyH2Source.load(List.of(notDriver)).isEmpty());
        // A file that is no jar at all is an error for the operator, not a jar passed over.
        Path broken = Files.writeString(dir.resolve("broken.jar"), "not a jar");
        assertThrows(java.io.IOException.class, () -> LegacyH2Source.load(List.of(broken, jar)));
    }
}
