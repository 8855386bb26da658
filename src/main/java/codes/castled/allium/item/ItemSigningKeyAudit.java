/*
 * Scans player inventories and ender chests for signed items whose embedded key ID is missing from
 * the signer's keyring, and logs each such ID once. install registers the join listener and queues
 * the players already online, auditing one player per scheduled run. Every audit ends in
 * auditStack, which only reads item metadata.
 */
package codes.castled.allium.item;

import codes.castled.allium.scheduler.TaskScheduler;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/** Reports persisted item signatures whose key IDs are not in the loaded keyring. */
public final class ItemSigningKeyAudit implements Listener {
    private final Set<String> knownKeys;
    /**
     * Holds the IDs already logged, capped at 64, so many distinct unknown IDs cannot grow it
     * without bound.
     */
    private final Set<String> reportedKeys = new java.util.HashSet<>();
    private final java.util.function.Consumer<String> criticalLogger;
    public ItemSigningKeyAudit(ItemHmacSigner signer, java.util.function.Consumer<String> criticalLogger) {
        // A snapshot taken at construction, so keys added to a signer later are not seen here.
        this.knownKeys = Set.copyOf(signer.keyIds());
        this.criticalLogger = criticalLogger;
    }
    public void install(org.bukkit.plugin.java.JavaPlugin plugin, TaskScheduler scheduler) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Scan already-online players one per run, spread over ticks instead of all at once.
        java.util.ArrayDeque<? extends Player> online = new java.util.ArrayDeque<>(plugin.getServer().getOnlinePlayers());
        if (!online.isEmpty()) {
            // Each run polls one player and skips players who have left; the return value reports
            // whether players remain queued.
            scheduler.repeatOnServer(() -> {
                Player player = online.poll();
                if (player != null && player.isOnline()) auditPlayer(player);
                return !online.isEmpty();
            }, 50L, 50L);
        }
    }
    @org.bukkit.event.EventHandler
    public void onJoin(PlayerJoinEvent event) {
        auditPlayer(event.getPlayer());
    }
    private void auditPlayer(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            auditStack(item);
        }
        for (ItemStack item : player.getEnderChest().getContents()) {
            auditStack(item);
        }
    }
    void auditStack(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        String signature = meta.getPersistentDataContainer().get(ItemService.KEY_SIGNATURE, org.bukkit.persistence.PersistentDataType.STRING);
        if (signature == null) return;
        String[] parts = signature.split(":", -1);
        if (parts.length < 2) return;
        // A signature such as v2:k1:abc gives k1 from the second field, and a two-part legacy
        // k1:abc gives k1 from the first field.
        String keyId = parts[0].startsWith("v") && parts.length >= 3 ? parts[1] : parts[0];
        if (!knownKeys.contains(keyId) && reportedKeys.size() < 64 && reportedKeys.add(keyId)) {
            // The ID comes from item data, so characters outside the key ID alphabet become '?'
            // and the result is cut to 80 characters before logging.
            String safe = keyId.replaceAll("[^A-Za-z0-9_.-]", "?");
            if (safe.length() > 80) safe = safe.substring(0, 80);
            criticalLogger.accept("CRITICAL HMAC KEY MISMATCH: loaded inventory contains item signed with unknown key ID '" + safe
                    + "'. Restore its key in .item-hmac-secret before use; active/retired IDs: " + knownKeys
                    + ". Inventory metadata was left unchanged.");
        }
    }
}
