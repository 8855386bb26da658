/*
 * Tests the kit claim rules against every SQL dialect, each run on a fresh database in a temporary
 * directory. Each test opens a KitRepository, migrates it, and then starts, finishes, releases or
 * resets claims at timestamps it chooses. A claim is started through beginClaim and settled with a
 * server name and the claim's token. Its outcome type and the stored usage decide what may be
 * claimed next.
 */
package codes.castled.allium.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.storage.TestDatabases;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The kit claim rules on each engine: one claim in flight, cooldowns, one-time kits, finish and release. */
class KitRepositoryTest {
    /**
     * Owning server for every claim built here; a different name stands for a foreign server.
     */
    private static final String SERVER = "server-a";
    /**
     * One hour in milliseconds, used both as a cooldown length and as a timestamp offset.
     */
    private static final long HOUR = 3_600_000L;

    @TempDir
    Path dir;

    /**
     * Each call draws a new random record id and claim token, so no two claims share either value.
     * The server and the stone entry of one are fixed.
     */
    private static KitDeliveryRecord claim(UUID player, String kit, long cooldown, boolean oneTime, boolean bypass, long at) {
        return new KitDeliveryRecord(UUID.randomUUID(), player, kit, UUID.randomUUID(), SERVER, "stone", 1,
                cooldown, oneTime, bypass, at);
    }

    /**
     * The cast works as an assertion: any outcome other than Claiming throws ClassCastException
     * and fails the test.
     */
    private static KitDeliveryRecord begin(KitRepository kits, KitDeliveryRecord record, long now) throws Exception {
        return ((KitRepository.BeginOutcome.Claiming) kits.beginClaim(record, now)).delivery();
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void oneClaimInFlightThenTheCooldownRuns(SqlDialect dialect) throws Exception {
        // Each dialect gets its own database opened under the temporary directory.
        KitRepository kits = new KitRepository(TestDatabases.open(dialect, dir), dialect, () -> 1L);
        kits.migrate();
        UUID kim = UUID.randomUUID();
        KitDeliveryRecord first = begin(kits, claim(kim, "daily", HOUR, false, false, 1_000), 1_000);
        // A second claim of any kit waits for the first to settle.
        assertInstanceOf(KitRepository.BeginOutcome.AlreadyClaiming.class,
                kits.beginClaim(claim(kim, "weekly", 0, false, false, 1_100), 1_100));
        // The open claim is the only one listed for this player and server.
        assertEquals(List.of(first), kits.claimingFor(kim, SERVER));
        // Only the owning server with the claim's token may finish it; finishing twice is fine.
        assertFalse(kits.finishClaim(first.id(), UUID.randomUUID(), SERVER, 2_000));
        assertFalse(kits.finishClaim(first.id(), first.claimToken(), "server-b", 2_000));
        assertTrue(kits.finishClaim(first.id(), first.claimToken(), SERVER, 2_000));
        // A second finish with the same token still returns true.
        assertTrue(kits.finishClaim(first.id(), first.claimToken(), SERVER, 2_000));
        assertTrue(kits.claimAcknowledged(first.id(), first.claimToken()));
        // Finishing recorded exactly one use of the daily kit.
        assertEquals(1, kits.usage(kim, "daily").orElseThrow().claimCount());

        KitRepository.BeginOutcome waiting = kits.beginClaim(claim(kim, "daily", HOUR, false, false, 2_500), 2_500);
        // The cooldown runs from the finish at 2_000, so at 2_500 the remaining time is 2_000 +
        // 3_600_000 - 2_500 = 3_599_500, which is HOUR - 500.
        assertEquals(new KitRepository.BeginOutcome.OnCooldown(HOUR - 500), waiting);
        // A claim on the player's behalf skips the cooldown; so does the hour passing.
        KitDeliveryRecord given = begin(kits, claim(kim, "daily", HOUR, false, true, 2_600), 2_600);
        assertTrue(kits.releaseClaim(given.id(), given.claimToken(), SERVER));
        // At exactly 2_000 + HOUR the cooldown from the finish has run out, and the claim is
        // accepted.
        begin(kits, claim(kim, "daily", HOUR, false, false, 2_000 + HOUR), 2_000 + HOUR);

        // A released claim records no use.
        assertEquals(1, kits.usage(kim, "daily").orElseThrow().claimCount());
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void aOneTimeKitStaysClaimedUntilReset(SqlDialect dialect) throws Exception {
        KitRepository kits = new KitRepository(TestDatabases.open(dialect, dir), dialect, () -> 1L);
        kits.migrate();
        UUID kim = UUID.randomUUID();
        // One-time kit with no cooldown, finished at the moment it starts.
        KitDeliveryRecord first = begin(kits, claim(kim, "starter", 0, true, false, 1_000), 1_000);
        assertTrue(kits.finishClaim(first.id(), first.claimToken(), SERVER, 1_000));
        // Not even a claim on the player's behalf gets a one-time kit twice.
        assertInstanceOf(KitRepository.BeginOutcome.OneTimeClaimed.class,
                kits.beginClaim(claim(kim, "starter", 0, true, true, 5_000), 5_000));
        // The first reset removes the stored use and returns true; the second finds nothing to
        // remove and returns false.
        assertTrue(kits.resetUsage(kim, "starter"));
        assertFalse(kits.resetUsage(kim, "starter"));
        begin(kits, claim(kim, "starter", 0, true, false, 6_000), 6_000);
    }
}
