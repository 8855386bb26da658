/*
 * Checks how the legacy import plan classifies home, logout and warp rows from a hand-built legacy
 * snapshot. Each row is compared against a destination made of existing homes, logout positions
 * and ledger hashes. A first build against an empty destination yields the payload hash of B's
 * replayed home. That hash goes into the server's ledger, so the second build reports the row as
 * REPLAYED. Per-domain counts are checked too, including that a later home or warp whose name
 * differs only in case is blocked. A second test shows that the plan's sha256 stays the same when
 * the input rows are reversed but changes when the destination changes.
 */
package codes.castled.allium.importer.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot.HomeRow;
import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot.LogoutRow;
import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot.Point;
import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot.SupersededHome;
import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot.WarpRow;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan.Destination;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan.Domain;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan.ResolvedWorld;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan.Status;
import codes.castled.allium.teleport.SavedLocation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** How each legacy row is classified against this server's homes, warps, logout positions and the import ledger. */
class LegacyDestinationPlanTest {

    private static final UUID A = UUID.fromString("11111111-1111-1111-1111-111111111111");
    private static final UUID B = UUID.fromString("22222222-2222-2222-2222-222222222222");
    private static final ResolvedWorld WORLD = new ResolvedWorld(UUID.randomUUID(), "world");
    /**
     * Both old_world and world resolve to the same WORLD, so a home in old_world can import;
     * nether_2 and any other name stay unresolved and block their row.
     */
    private static final LegacyDestinationPlan.Worlds WORLDS =
            name -> name.equals("old_world") || name.equals("world") ? Optional.of(WORLD) : Optional.empty();

    /**
     * Only the world name and x vary between test points, so saved(x) describes the same place as
     * at("world", x).
     */
    private static Point at(String world, double x) {
        return new Point(world, x, 64, 0, 0, 0);
    }

    private static SavedLocation saved(double x) {
        return new SavedLocation(WORLD.id(), "world", x, 64, 0, 0, 0);
    }

    /**
     * Every snapshot carries the same superseded base home of A, one logout row each for A and B,
     * and two warps named Shop and shop that differ only in case.
     */
    private static LegacyAlliumSnapshot snapshot(List<HomeRow> homes) {
        return new LegacyAlliumSnapshot("H2", homes, List.of(new SupersededHome(1, A.toString(), "base", 2)), 0,
                List.of(new LogoutRow(9, A.toString(), at("world", 5), 1), new LogoutRow(10, B.toString(), at("world", 6), 1)),
                0, List.of(new WarpRow("Shop", at("world", 0), null, null, true), new WarpRow("shop", at("world", 1), null, null, true)),
                List.of(), Map.of(), List.of());
    }

    /**
     * Row by row: base in old_world imports through the resolver, same matches the server, moved
     * differs from it, lost is in an unresolved world, not-a-uuid has no valid owner, SAME clashes
     * with same by case, and B's replayed is already in the ledger.
     */
    private static final List<HomeRow> HOMES = List.of(
            new HomeRow(2, A.toString(), "base", at("old_world", 1), 2),
            new HomeRow(3, A.toString(), "same", at("world", 2), 1),
            new HomeRow(4, A.toString(), "moved", at("world", 3), 1),
            new HomeRow(5, A.toString(), "lost", at("nether_2", 4), 1),
            new HomeRow(6, "not-a-uuid", "x", at("world", 5), 1),
            new HomeRow(7, A.toString(), "SAME", at("world", 6), 1),
            new HomeRow(8, B.toString(), "replayed", at("world", 7), 1));

    /**
     * Keys are the domain id, a colon and the record key, e.g. home:<A>:same; the merge function
     * keeps the first status, so a repeated key does not throw IllegalStateException.
     */
    private static Map<String, Status> statuses(LegacyDestinationPlan plan) {
        return plan.records().stream().collect(Collectors.toMap(r -> r.domain().id() + ":" + r.key(), r -> r.status(), (x, y) -> x));
    }

    @Test
    void eachRowGetsTheStatusItsDestinationAndLedgerCallFor() {
        LegacyDestinationPlan fresh = LegacyDestinationPlan.build(snapshot(HOMES), WORLDS,
                new Destination(Map.of(), Map.of(), Map.of(), Map.of()));
        // REPLAYED later depends on this hash from the empty-destination plan being the one the
        // second build computes for the same row.
        String replayed = fresh.records().stream().filter(r -> r.key().equals(B + ":replayed")).findFirst().orElseThrow().payloadHash();

        // A's same is saved at x 2, like its row, while moved is saved at x 99 against a row at x
        // 3. B already has a logout position. The ledger holds the real hash for B's replayed home
        // and a different one for A's logout.
        Destination server = new Destination(
                Map.of(A, Map.of("same", saved(2), "moved", saved(99))),
                Map.of(),
                Map.of(B, saved(42)),
                Map.of("home:" + B + ":replayed", replayed, "logout:" + A, "another-hash"));
        Map<String, Status> s = statuses(LegacyDestinationPlan.build(snapshot(HOMES), WORLDS, server));

        assertEquals(Status.IMPORT, s.get("home:" + A + ":base"));         // mapped through the world resolver
        assertEquals(Status.PRESENT, s.get("home:" + A + ":same"));
        assertEquals(Status.CONFLICT, s.get("home:" + A + ":moved"));
        assertEquals(Status.BLOCKED, s.get("home:" + A + ":lost"));        // unresolved world
        assertEquals(Status.BLOCKED, s.get("home:not-a-uuid:x"));
        assertEquals(Status.REPLAYED, s.get("home:" + B + ":replayed"));
        assertEquals(Status.SKIPPED, s.get("home:" + A + ":base#1"));       // superseded row
        assertEquals(Status.CONFLICT, s.get("logout:" + A));                // ledger holds another payload
        assertEquals(Status.SKIPPED, s.get("logout:" + B));                 // the server has its own logout position
        // Names that differ only in case: the second is blocked (SAME after same), for homes and warps alike.
        LegacyDestinationPlan plan = LegacyDestinationPlan.build(snapshot(HOMES), WORLDS, server);
        // 3 blocked homes are lost, not-a-uuid and SAME; base, same, moved and replayed each get
        // another status.
        assertEquals(3L, plan.counts(Domain.HOME).get(Status.BLOCKED));
        // Shop comes first and imports; shop is BLOCKED as a case-only repeat.
        assertEquals(Map.of(Status.IMPORT, 1L, Status.BLOCKED, 1L), nonZero(plan.counts(Domain.WARP)));
    }

    /**
     * Asserts that the counts map has an entry for every Status, zeros included, then drops the
     * zeros so the expected map can list only the statuses that occur.
     */
    private static Map<Status, Long> nonZero(Map<Status, Long> counts) {
        assertEquals(Status.values().length, counts.size());
        return counts.entrySet().stream().filter(e -> e.getValue() > 0)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Test
    void thePlanHashIgnoresSourceOrderButFollowsTheDestination() {
        Destination empty = new Destination(Map.of(), Map.of(), Map.of(), Map.of());
        // Copied into an ArrayList because a subList of List.of is immutable and
        // Collections.reverse would throw UnsupportedOperationException.
        List<HomeRow> shuffled = new ArrayList<>(HOMES.subList(0, 4));
        Collections.reverse(shuffled);
        String hash = LegacyDestinationPlan.build(snapshot(HOMES.subList(0, 4)), WORLDS, empty).sha256();
        assertEquals(hash, LegacyDestinationPlan.build(snapshot(shuffled), WORLDS, empty).sha256());
        // With A's same home already on the server, that row becomes PRESENT instead of IMPORT, so
        // the hash must differ.
        assertNotEquals(hash, LegacyDestinationPlan.build(snapshot(HOMES.subList(0, 4)), WORLDS,
                new Destination(Map.of(A, Map.of("same", saved(2))), Map.of(), Map.of(), Map.of())).sha256());
    }
}
