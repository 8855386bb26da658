/*
 * Migrates every listed repository twice on one database, for each dialect, checking the tracking
 * table after each run. The second run must return the same values and leave every tracking row
 * unchanged, applied_at included. EconomySchema is run twice only on SQLite, and on MariaDB it
 * must be refused with a fixed message.
 */
package codes.castled.allium.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import codes.castled.allium.alts.AltRepository;
import codes.castled.allium.chat.ChatRepository;
import codes.castled.allium.economy.EconomySchema;
import codes.castled.allium.flight.FlightTimeRepository;
import codes.castled.allium.info.PlayerInfoRepository;
import codes.castled.allium.kit.KitRepository;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.preference.PreferenceRepository;
import codes.castled.allium.restore.SnapshotRepository;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.TravelRepository;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Every repository's schema on SQLite and on MariaDB. */
class StorageMigrationsTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void everyRepositoryMigratesAndASecondRunChangesNothing(SqlDialect dialect) throws Exception {
        ConnectionSource source = TestDatabases.open(dialect, dir);
        // Each clock call returns a new, larger number. A rerun that applied anything would
        // therefore restamp its row and change the recorded list.
        AtomicLong time = new AtomicLong();
        LongSupplier clock = time::incrementAndGet;
        // ChatRepository.migrate returns nothing, so it is wrapped to return null. The other
        // entries are method references whose results are collected as versions.
        ChatRepository chat = new ChatRepository(source, dialect);
        List<Callable<Object>> migrations = List.of(
                new PlayerNameRepository(source, dialect, clock)::migrate,
                new PreferenceRepository(source, dialect, clock)::migrate,
                new IgnoreRepository(source, dialect, clock)::migrate,
                () -> { chat.migrate(); return null; },
                new AltRepository(source, dialect, clock)::migrate,
                new KitRepository(source, dialect, clock)::migrate,
                new MailRepository(source, dialect, clock)::migrate,
                new TeleportRepository(source, dialect, clock)::migrate,
                new TravelRepository(source, dialect, clock)::migrate,
                new PlayerInfoRepository(source, dialect, clock)::migrate,
                new SnapshotRepository(source, dialect, clock)::migrate,
                new FlightTimeRepository(source, dialect, clock)::migrate,
                new ModerationRepository(source, dialect, clock)::migrate);
        // The migrations run in list order, and the first exception ends the run.
        List<Object> versions = run(migrations);
        List<String> recorded = recorded(source);
        // One tracking row is expected per repository, 13 in all.
        assertEquals(migrations.size(), recorded.size());

        // The second run must return the same values and leave the rows as they were.
        assertEquals(versions, run(migrations));
        assertEquals(recorded, recorded(source));

        if (dialect == SqlDialect.SQLITE) {
            EconomySchema.migrate(source);
            EconomySchema.migrate(source);
            // The economy adds one row, making 14, and running it a second time adds nothing.
            assertEquals(migrations.size() + 1, recorded(source).size());
        } else {
            // On MariaDB the economy schema throws instead of migrating.
            SQLException refused = assertThrows(SQLException.class, () -> EconomySchema.migrate(source));
            assertEquals("Phase 1 economy requires SQLite", refused.getMessage());
        }
    }

    private static List<Object> run(List<Callable<Object>> migrations) throws Exception {
        List<Object> versions = new ArrayList<>();
        for (Callable<Object> migration : migrations) {
            versions.add(migration.call());
        }
        return versions;
    }

    /** Each component's row of the tracking table: a rerun that applied anything would restamp it. */
    private static List<String> recorded(ConnectionSource source) throws SQLException {
        // Rows are ordered by component so the comparison does not depend on insertion order. A
        // component at version 2 stamped 5 reads "<component> v2 @5".
        List<String> rows = new ArrayList<>();
        try (Connection c = source.connection(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT component, version, applied_at FROM " + SchemaMigrator.TABLE
                     + " ORDER BY component")) {
            while (r.next()) {
                rows.add(r.getString(1) + " v" + r.getInt(2) + " @" + r.getLong(3));
            }
        }
        return rows;
    }
}
