/*
 * Builds an Essentials data folder in a temporary directory, reads it into a snapshot and checks
 * the status the import plan gives each balance, home and warp. Five user files and two warp files
 * cover several cases: a balance that clashes with one on the server, one that is not a number,
 * one above the maximum, one absent and one in range, plus a home already present and a warp in an
 * unknown world. The same snapshot is then planned against an empty destination, where Bob's
 * balance and home both turn to IMPORT. The status helper looks records up by domain and key and
 * fails with the whole record list when one is missing.
 */
package codes.castled.allium.importer.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.economy.Money;
import codes.castled.allium.importer.essentials.EssentialsImportPlan.Destination;
import codes.castled.allium.importer.essentials.EssentialsImportPlan.Domain;
import codes.castled.allium.importer.essentials.EssentialsImportPlan.ExistingAccount;
import codes.castled.allium.importer.essentials.EssentialsImportPlan.Status;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan.ResolvedWorld;
import codes.castled.allium.teleport.SavedLocation;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Essentials plan on a made-up data folder: balances in and out of bounds, a present home, an unknown world. */
class EssentialsImportPlanTest {

    /**
     * A fixed id so the user file name, the destination maps and the record keys all agree: the
     * balance key is the UUID string, and the home key adds a colon and the home name.
     */
    private static final UUID BOB = UUID.fromString("22222222-2222-2222-2222-222222222222");
    /**
     * A random world id works because the resolver and the server's saved house both take their id
     * from this one record.
     */
    private static final ResolvedWorld WORLD = new ResolvedWorld(UUID.randomUUID(), "world");

    /**
     * JUnit gives each test a new empty folder, used here as the Essentials data folder.
     */
    @TempDir
    Path ess;

    /**
     * Writes userdata/<uuid>.yml; Files.writeString does not create parent folders, so userdata
     * must exist first or this throws NoSuchFileException.
     */
    private void user(String uuid, String yaml) throws Exception {
        Files.writeString(ess.resolve("userdata/" + uuid + ".yml"), yaml);
    }

    /**
     * Takes the first record with the given domain and key; a missing record fails with every
     * planned record in the message instead of a bare NoSuchElementException.
     */
    private static Status status(EssentialsImportPlan plan, Domain domain, String key) {
        return plan.records().stream().filter(r -> r.domain() == domain && r.key().equals(key))
                .findFirst().orElseThrow(() -> new AssertionError(domain + " " + key + " not planned: " + plan.records()))
                .status();
    }

    @Test
    void balancesHomesAndWarpsAreClassifiedAgainstTheServer() throws Exception {
        Files.createDirectories(ess.resolve("userdata"));
        Files.createDirectories(ess.resolve("warps"));
        // Bob's house is in world at 3.5, 64, -2.5, the same place as the server's saved house
        // below, which is what makes it PRESENT there.
        user(BOB.toString(), "last-account-name: Bob\nmoney: '125.50'\nhomes:\n  house: {world-name: world, x: 3.5, y: 64, z: -2.5}\n");
        // The value lots cannot be read as an amount, so this balance is BLOCKED rather than
        // skipped.
        user("33333333-3333-3333-3333-333333333333", "last-account-name: Dan\nmoney: lots\n");
        // 5,000,000 is above the 1,000,000 maximum passed to build, so this balance is BLOCKED.
        user("44444444-4444-4444-4444-444444444444", "last-account-name: Eve\nmoney: '5000000'\n");
        // With no money key at all, the balance record still exists but is SKIPPED.
        user("55555555-5555-5555-5555-555555555555", "last-account-name: Finn\n");
        // 7 lies inside the 0 to 1,000,000 bounds and Gil has no account on the server, so it
        // imports.
        user("66666666-6666-6666-6666-666666666666", "last-account-name: Gil\nmoney: '7'\n");
        // The resolver does not know atlantis, so this warp is BLOCKED; its record key is never
        // asserted, only that it is not market.
        Files.writeString(ess.resolve("warps/gone.yml"), "name: Gone\nworld-name: atlantis\nx: 1\ny: 65\nz: 1\n");
        Files.writeString(ess.resolve("warps/market.yml"), "name: Market\nworld-name: world\nx: 1\ny: 65\nz: 1\n");

        // Resolves by name alone and ignores the id; any name but world gives empty.
        EssentialsImportPlan.Worlds worlds = (id, name) -> "world".equals(name) ? Optional.of(WORLD) : Optional.empty();
        Destination empty = Destination.empty();
        // Only the first two maps are filled, with Bob's existing account and his saved house;
        // every other part of the destination is empty.
        Destination server = new Destination(Map.of(BOB, new ExistingAccount(10_000L, 0L)),
                Map.of(BOB, Map.of("house", new SavedLocation(WORLD.id(), "world", 3.5, 64, -2.5, 0, 0))),
                Map.of(), Map.of(), Map.of(), Set.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
                Map.of(), Map.of());
        EssentialsSnapshot snapshot = EssentialsSnapshot.read(ess);
        Money min = Money.exact(BigDecimal.ZERO);
        Money max = Money.exact(new BigDecimal("1000000"));
        // The snapshot, resolver and bounds are reused for both plans, so only the destination
        // differs between the two results.
        EssentialsImportPlan plan = EssentialsImportPlan.build(snapshot, worlds, server, 0L, min, max);

        assertEquals(Status.CONFLICT, status(plan, Domain.BALANCE, BOB.toString()));   // a different balance is there
        assertEquals(Status.PRESENT, status(plan, Domain.HOME, BOB + ":house"));
        assertEquals(Status.BLOCKED, status(plan, Domain.BALANCE, "33333333-3333-3333-3333-333333333333"));
        assertEquals(Status.BLOCKED, status(plan, Domain.BALANCE, "44444444-4444-4444-4444-444444444444"));
        assertEquals(Status.SKIPPED, status(plan, Domain.BALANCE, "55555555-5555-5555-5555-555555555555"));
        assertEquals(Status.IMPORT, status(plan, Domain.BALANCE, "66666666-6666-6666-6666-666666666666"));
        assertEquals(Status.IMPORT, status(plan, Domain.WARP, "market"));
        assertEquals(Status.BLOCKED, plan.records().stream().filter(r -> r.domain() == Domain.WARP && !r.key().equals("market"))
                .findFirst().orElseThrow().status());

        // On a fresh server Bob's balance and home import.
        EssentialsImportPlan fresh = EssentialsImportPlan.build(snapshot, worlds, empty, 0L, min, max);
        // Against Destination.empty() there is no account or home to compare with, so Bob's
        // records go from CONFLICT and PRESENT to IMPORT.
        assertEquals(Status.IMPORT, status(fresh, Domain.BALANCE, BOB.toString()));
        assertEquals(Status.IMPORT, status(fresh, Domain.HOME, BOB + ":house"));
    }
}
