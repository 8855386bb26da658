package codes.castled.allium.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /restore on the stand-in host: snapshots from each trigger, the browser, a restore applied and one queued. */
class RestoreJobsTest {
    @TempDir
    Path server;

    /**
     * Alice's most recent line. It throws if she has received nothing yet.
     */
    private static String last(HostRun run) {
        var lines = run.host.received("Alice");
        return lines.get(lines.size() - 1);
    }

    @Test
    void snapshotsOnEachTriggerAndRestoresOneLiveAndOneQueued() {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "op Alice", "join Bob", "/give Alice diamond 5", "/give Bob emerald 2",
                    "/gamemode creative Alice", "/gamemode survival Alice", "/tp Alice 0 70 0 0 0 world_nether");
            // The host has no damage source that kills outright; dying is the server's setHealth(0).
            Player alice = run.host.player("Alice");
            // The health change is made on the server's main thread through runOnMain.
            run.host.server().runOnMain(() -> alice.setHealth(0));
            run.lines("wait 0.5", "quit Bob");
            assertNull(alice.getInventory().getItem(0), "death emptied the inventory");

            run.lines("Alice: /restore", "wait 0.5", "menu Alice");
            String list = run.said("Alice");
            // Each of these reasons comes from a step above: the two /gamemode commands give the
            // two GAMEMODE entries, in that order, and the /tp gives the WORLD CHANGE entry.
            for (String reason : new String[] {"LOGIN", "GAMEMODE: survival to creative", "GAMEMODE: creative to survival",
                    "WORLD CHANGE: world_nether", "DEATH"}) {
                assertTrue(list.contains("\"" + reason + "\""), reason + " in " + list);
            }
            // The newest first: the death snapshot; its panel shows the diamonds, restore puts them back.
            run.lines("slot Alice 0", "wait 0.5", "slot Alice 53", "wait 0.5");
            // Slot 0 holds the diamonds again, though the death had emptied it.
            assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
            assertEquals(5, alice.getInventory().getItem(0).getAmount());
            assertTrue(run.logs().stream().anyMatch(l -> l.contains("[RestoreAudit] Alice restored inventory")),
                    String.join("\n", run.logs()));
            // Applying a restore first takes its own snapshot of what it replaces.
            run.lines("close Alice", "Alice: /restore", "wait 0.5", "menu Alice");
            assertTrue(run.said("Alice").contains("\"BEFORE RESTORE\""), run.said("Alice"));

            // Bob is offline: the LOGOUT snapshot holding his emeralds is queued and applied when he joins.
            run.lines("join Bob", "/clear Bob", "quit Bob", "close Alice", "Alice: /restore Bob", "wait 0.5", "menu Alice");
            // Newest first: slot 0 is the logout after /clear, slot 1 the rejoin, and slot 2 Bob's
            // first LOGOUT, the one holding the emeralds.
            assertTrue(last(run).contains("2: OAK_DOOR x1 \"LOGOUT\""), last(run));
            run.lines("slot Alice 2", "wait 0.5", "slot Alice 53", "wait 0.5");
            // Bob is offline, so the reply names him instead of a change to his inventory.
            assertTrue(last(run).contains("Bob"), last(run));
            run.lines("join Bob", "wait 0.5");
            assertEquals(Material.EMERALD, run.host.player("Bob").getInventory().getItem(0).getType());
        }
    }
}
