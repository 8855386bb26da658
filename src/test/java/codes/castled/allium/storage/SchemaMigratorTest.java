/*
 * Checks the version rules of SchemaMigrator against each SqlDialect, using databases opened by
 * TestDatabases. migrate returns the version reached and runs only steps above the recorded
 * version. A failing step is not recorded, and a recorded version newer than any supplied step is
 * refused. A rerun tolerates a column and an index left by an interrupted run, but refuses a
 * different index under the same name.
 */
package codes.castled.allium.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The version rules every repository's schema rests on. */
class SchemaMigratorTest {

    @TempDir
    Path dir;

    /**
     * Passes the same statements as both of the lists that Migration.of takes.
     */
    private static Migration step(int version, String... sql) {
        return Migration.of(version, "step " + version, List.of(sql), List.of(sql));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void onlyLaterStepsRunAFailedStepIsNotRecordedAndANewerSchemaIsRefused(SqlDialect dialect) throws Exception {
        // The clock always gives 1, so applied_at stays the same from call to call.
        SchemaMigrator migrator = new SchemaMigrator(TestDatabases.open(dialect, dir), dialect, () -> 1L);
        assertEquals(1, migrator.migrate("c", List.of(step(1, "CREATE TABLE t (a INT)"))));

        // Step 1 would fail if it ran again; step 3 fails after its first statement.
        assertThrows(SQLException.class, () -> migrator.migrate("c", List.of(step(1, "not sql"),
                step(2, "ALTER TABLE t ADD COLUMN b INT"), step(3, "ALTER TABLE t ADD COLUMN c INT", "not sql"))));
        // Step 1 is skipped because version 1 is recorded, and step 2 is applied. Step 3's first
        // statement runs, but the step fails, so the recorded version stays at 2.
        assertEquals(2, migrator.version("c"));

        // With version 2 recorded and only step 1 supplied, the database is newer than the steps,
        // and migrate throws.
        SQLException newer = assertThrows(SQLException.class,
                () -> migrator.migrate("c", List.of(step(1, "CREATE TABLE t (a INT)"))));
        assertTrue(newer.getMessage().contains("newer than this Allium build"), newer.getMessage());
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void aRerunToleratesTheColumnAndIndexAnInterruptedRunAddedButNoOtherIndex(SqlDialect dialect) throws Exception {
        ConnectionSource source = TestDatabases.open(dialect, dir);
        String[] sql = {"CREATE TABLE IF NOT EXISTS t (a INT)", "ALTER TABLE t ADD COLUMN b INT", "CREATE INDEX t_by_b ON t (b)"};
        // Leaves the table, column b and index t_by_b in place with no tracking row, as an
        // interrupted run would.
        try (Connection c = source.connection(); Statement s = c.createStatement()) {
            for (String statement : sql) {
                s.execute(statement);
            }
        }
        SchemaMigrator migrator = new SchemaMigrator(source, dialect, () -> 1L);
        // Running the same statements again must succeed and record version 1.
        assertEquals(1, migrator.migrate("c", List.of(step(1, sql))));
        // Reusing the index name t_by_b on a different column is still an error, and component "d"
        // stays at version 0.
        assertThrows(SQLException.class, () -> migrator.migrate("d", List.of(step(1, "CREATE INDEX t_by_b ON t (a)"))));
        assertEquals(0, migrator.version("d"));
    }

    @Test
    void anUnknownDatabaseTypeIsRefusedWithItsName() {
        // The value is trimmed and matched regardless of case, and "mariadb" maps to MYSQL.
        assertEquals(SqlDialect.MYSQL, SqlDialect.fromConfig(" mariadb "));
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> SqlDialect.fromConfig("POSTGRES"));
        assertEquals("database.type must be SQLITE or MYSQL, not 'POSTGRES'", refused.getMessage());
    }
}
