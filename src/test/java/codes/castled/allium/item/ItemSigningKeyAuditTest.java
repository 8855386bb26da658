package codes.castled.allium.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The join audit: an item signed under a key the keyring lacks is reported once, a known key never. */
class ItemSigningKeyAuditTest {
    @TempDir
    Path server;

    private static long reports(HostRun run) {
        // The item service warns on its own when it meets such an item; the audit's report is the severe one.
        return run.logs().stream().filter(line -> line.startsWith("SEVERE [Allium] CRITICAL HMAC KEY MISMATCH")).count();
    }

    @Test
    void reportsAnUnknownSigningKeyOnJoinOnce() {
        try (HostRun run = HostRun.start(server)) {
            // An item signed with the known key k1, plus a rejoin, must produce no report. "wait
            // 1" lets the give land before the quit.
            run.lines("join Alice", "op Alice", "Alice: /give Alice allium:lazy_axe", "wait 1", "quit Alice", "join Alice");
            assertEquals(0, reports(run), String.join("\n", run.logs()));

            // The axe as another server (or a lost key) would have signed it.
            Player alice = run.host.player("Alice");
            ItemStack axe = alice.getInventory().getItem(0);
            ItemMeta meta = axe.getItemMeta();
            String signature = meta.getPersistentDataContainer().get(ItemService.KEY_SIGNATURE, PersistentDataType.STRING);
            // The signature begins with a version and a key id. Only the key id is swapped to k9;
            // the rest is kept.
            assertTrue(signature.startsWith("v2:k1:"), signature);
            meta.getPersistentDataContainer().set(ItemService.KEY_SIGNATURE, PersistentDataType.STRING,
                    "v2:k9:" + signature.substring("v2:k1:".length()));
            axe.setItemMeta(meta);
            // Written back into the slot, so the next join sees the changed signature.
            alice.getInventory().setItem(0, axe);

            run.lines("quit Alice", "join Alice", "quit Alice", "join Alice");
            // Two rejoins, yet one report: an unknown key is reported once.
            assertEquals(1, reports(run), String.join("\n", run.logs()));
            // The report names the unknown key and the keyring's known ids.
            assertTrue(run.logs().stream().anyMatch(line -> line.startsWith("SEVERE [Allium] CRITICAL HMAC KEY MISMATCH")
                    && line.contains("unknown key ID 'k9'") && line.contains("[k1]")), String.join("\n", run.logs()));
        }
    }
}
