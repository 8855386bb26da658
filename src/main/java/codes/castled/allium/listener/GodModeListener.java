package codes.castled.allium.listener;

import codes.castled.allium.compat.GodModeCompatProvider;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Cancels damage to a player who is in "god mode" under a supported plugin.
 */
public final class GodModeListener implements Listener {

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Damage to non-player entities is never cancelled. The provider is fetched on every event
        // and not cached here.
        if (event.getEntity() instanceof Player player && GodModeCompatProvider.current().isGodMode(player)) {
            event.setCancelled(true);
        }
    }
}
