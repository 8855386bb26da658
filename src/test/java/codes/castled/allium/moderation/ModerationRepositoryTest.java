/*
 * Each test opens a fresh repository for one SQL dialect in its own temporary directory, migrates
 * it, and then saves records and reads them back through the active and lookup queries. Time comes
 * from a shared counter rather than the wall clock, so a test moves the clock with `now.set` to
 * reach an expiry.
 */
package codes.castled.allium.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.storage.TestDatabases;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The moderation store's rules on each engine: expiry, replacement, IP bans and history ids. */
class ModerationRepositoryTest {

    @TempDir
    Path dir;

    /**
     * The repository reads this through `now::get` on every call, so a later `set` moves time for
     * a repository that is already open. JUnit creates a new test instance per invocation, so each
     * run starts at 1_000.
     */
    private final AtomicLong now = new AtomicLong(1_000);

    private ModerationRepository open(SqlDialect dialect) throws Exception {
        // `migrate` runs before the repository is returned, so every test sees the schema already
        // in place before its first save or load.
        ModerationRepository repository = new ModerationRepository(TestDatabases.open(dialect, dir), dialect, now::get);
        repository.migrate();
        return repository;
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void bansAndMutesEndAtTheirExpiryAndASecondOneReplacesTheFirst(SqlDialect dialect) throws Exception {
        ModerationRepository moderation = open(dialect);
        UUID muted = UUID.randomUUID();
        UUID banned = UUID.randomUUID();
        UUID forever = UUID.randomUUID();
        // Each record here expires at 2_000. A null expiry makes the ban permanent. The last
        // `BanRecord` argument is null for a player ban and holds the address for an IP ban.
        moderation.saveMute(new MuteRecord(muted, "M", "Mod", "spam", 1_000, 2_000L));
        moderation.saveBan(new BanRecord(banned, "B", "Mod", "grief", 1_000, 2_000L, null));
        moderation.saveBan(new BanRecord(forever, "F", "Mod", "cheat", 1_000, null, null));
        assertTrue(moderation.loadActiveMute(muted).isPresent());
        // At 1_000 both the timed ban and the permanent one are active, so the count is 2.
        assertEquals(2, moderation.loadActiveBans().size());

        // With `now` equal to the expiry, the mute and the ban already read as ended. A record is
        // active only while now is below its expiry.
        now.set(2_000);
        assertEquals(Optional.empty(), moderation.loadActiveMute(muted));
        assertEquals(Optional.empty(), moderation.loadActiveBan(banned));
        // Only the permanent ban survives, and `loadActiveBans` drops the expired one rather than
        // returning it.
        assertEquals(List.of(forever), moderation.loadActiveBans().stream().map(BanRecord::playerUuid).toList());

        // A second mute for the same player replaces the first rather than adding a row. The
        // reason shows the new record, and the active count stays at 1.
        moderation.saveMute(new MuteRecord(muted, "M", "Mod", "again", 2_000, 3_000L));
        assertEquals("again", moderation.loadActiveMute(muted).orElseThrow().reason());
        assertEquals(1, moderation.loadActiveMutes().size());
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void aLiteralIpIsBannedUnderOneKeyAndLiftedByAddress(SqlDialect dialect) throws Exception {
        ModerationRepository moderation = open(dialect);
        String ip = "203.0.113.7";
        // `isLiteralIp` accepts both a dotted IPv4 address and an IPv6 address.
        assertTrue(ModerationRepository.isLiteralIp(ip) && ModerationRepository.isLiteralIp("2001:db8::1"));
        // A player name is refused, and so is an address with an octet of 256, which is past 255.
        assertFalse(ModerationRepository.isLiteralIp("Notch") || ModerationRepository.isLiteralIp("256.1.1.1"));

        UUID key = ModerationRepository.ipBanUuid(ip);
        moderation.saveBan(new BanRecord(key, ip, "Mod", "first", 1_000, 5_000L, ip));
        // The same address padded with spaces maps to the same key, so this save replaces the
        // first. That is why there is one active ban and its reason is "second".
        moderation.saveBan(new BanRecord(ModerationRepository.ipBanUuid(" " + ip + " "), ip, "Mod", "second", 1_001,
                5_000L, ip));
        assertEquals(1, moderation.loadActiveBans().size());
        assertEquals("second", moderation.loadBanByIp(ip).orElseThrow().reason());
        // The lookup matches the exact address only, so the neighbouring address finds nothing.
        assertEquals(Optional.empty(), moderation.loadBanByIp("203.0.113.8"));

        // `removeBansByIp` returns how many bans it lifted, here 1.
        assertEquals(1, moderation.removeBansByIp(ip, "Mod"));
        assertEquals(Optional.empty(), moderation.loadBanByIp(ip));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void warningsGetTheirOwnIdsAndListNewestFirst(SqlDialect dialect) throws Exception {
        ModerationRepository moderation = open(dialect);
        UUID player = UUID.randomUUID();
        HistoryEntry first = moderation.addWarning(player, "P", "Mod", "one");
        HistoryEntry second = moderation.addWarning(player, "P", "Mod", "two");
        moderation.addNote(player, "P", "Mod", "a note");
        // Ids are positive and grow with each entry.
        assertTrue(first.id() > 0 && second.id() > first.id());
        // The note is left out of `listWarnings`, which returns only the two warnings, newest
        // first.
        assertEquals(List.of(second.id(), first.id()),
                moderation.listWarnings(player, 10).stream().map(HistoryEntry::id).toList());
    }
}
