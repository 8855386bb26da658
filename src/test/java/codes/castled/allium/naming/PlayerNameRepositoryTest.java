package codes.castled.allium.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.naming.PlayerNameRepository.NameHistoryEntry;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.storage.TestDatabases;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The player-name index on each engine: its upsert, case-insensitive lookups and name history. */
class PlayerNameRepositoryTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void renamesUpdateOneRowOnlyForwardAndStayInHistory(SqlDialect dialect) throws Exception {
        // The clock is fixed; every write passes its own timestamp.
        PlayerNameRepository names = new PlayerNameRepository(TestDatabases.open(dialect, dir), dialect, () -> 0L);
        names.migrate();
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        names.record(player, "Alice", 10);
        names.record(player, "Bob", 20);
        // A change of case only updates the current entry: "Bob" at 20 and "BOB" at 30 form one
        // history entry shown as "BOB".
        names.record(player, "BOB", 30);
        // A delayed write of the old name must not move the directory back.
        names.record(player, "Alice", 5);

        assertEquals(Optional.of(new NameCache.Entry(player, "BOB", 30)), names.byUuid(player));
        assertEquals(Optional.of(player), names.byName("bob").map(NameCache.Entry::uuid));
        // History lists newest first; the late write at 5 only widened Alice's range, starting it
        // at 5.
        assertEquals(List.of(new NameHistoryEntry("BOB", 20, 30), new NameHistoryEntry("Alice", 5, 10)),
                names.nameHistory(player));

        // An old name no longer resolves; once someone else takes it, it resolves to them.
        assertEquals(Optional.empty(), names.byName("ALICE"));
        names.record(other, "alice", 40);
        assertEquals(Optional.of(other), names.byName("Alice").map(NameCache.Entry::uuid));
        // Four writes for one player left one directory row.
        assertEquals(2, names.recent(10).size());
    }
}
