/*
 * Forwards right-clicks in the air to ObliterateBehavior.handleUse, and hands a quitting player's
 * id to the behavior's forget.
 */
package codes.castled.allium.tool.obliterator;

import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Raw click capture for the obliterator. */
public final class ObliterateListener implements Listener {
    private final ObliterateBehavior behavior;

    public ObliterateListener(ObliterateBehavior behavior) {
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /**
     * HIGH runs after the LOWEST, LOW and NORMAL handlers, so an item-use denial set by any of
     * them is already visible when this check runs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Right-click air only; a denied item use is ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR || event.getHand() == null
                || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        behavior.handleUse(event.getPlayer(), event.getHand());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        behavior.forget(event.getPlayer().getUniqueId());
    }
}
