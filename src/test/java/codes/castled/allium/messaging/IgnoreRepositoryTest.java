/*
 * Checks, on every SQL dialect, that adding the same owner and ignored pair twice stores one row.
 * The second add returns false, and the pair can be removed again.
 */
package codes.castled.allium.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.storage.TestDatabases;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Each engine's insert-or-ignore: a second add of the same pair stores nothing and says so. */
class IgnoreRepositoryTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void addingTwiceKeepsOneEntry(SqlDialect dialect) throws Exception {
        // Fresh database per dialect under the temporary directory, migrated before use.
        IgnoreRepository ignores = new IgnoreRepository(TestDatabases.open(dialect, dir), dialect, () -> 1L);
        ignores.migrate();
        UUID owner = UUID.randomUUID();
        UUID ignored = UUID.randomUUID();
        assertTrue(ignores.add(owner, ignored));
        // The duplicate insert changes nothing and reports false.
        assertFalse(ignores.add(owner, ignored));
        assertEquals(Set.of(ignored), ignores.load(owner));
        assertTrue(ignores.remove(owner, ignored));
        assertEquals(Set.of(), ignores.load(owner));
    }
}
