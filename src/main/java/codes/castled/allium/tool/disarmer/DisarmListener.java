package codes.castled.allium.tool.disarmer;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/// Feeds Bukkit events into the [DisarmBehavior].
///
/// Thread safety: listener methods run on the server thread.
public final class DisarmListener implements Listener {

    private final DisarmBehavior service;

    /// @param service the disarm behavior the events are handed to
    /// @throws NullPointerException if `service` is null
    public DisarmListener(final DisarmBehavior service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    /// A right click on an entity.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(final PlayerInteractEntityEvent event) {
        // The event is passed twice, presumably because it fills two separate roles in the
        // behavior's signature.
        this.service.handleEntityInteraction(event.getPlayer(), event.getRightClicked(),
                event.getHand(), event, event);
    }

    /// A right click into the air, unless item use was denied.
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteractAir(final PlayerInteractEvent event) {
        // There is no ignoreCancelled here: air clicks arrive already cancelled, so the check is
        // on useItemInHand DENY instead. A null hand would give nothing to resolve the tool from.
        if (event.getAction() != Action.RIGHT_CLICK_AIR || event.getHand() == null
                || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        this.service.handleAirUse(event.getPlayer(), event.getHand());
    }

    /// Non-player entities may not pick up an item the pickup tracker blocks; players pick
    /// up freely
    ///
    /// @param event the pickup event
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        // Players are exempt even if the tracker blocks the item; only mobs are kept from
        // re-arming.
        if (!(event.getEntity() instanceof Player) && this.service.pickups().isBlocked(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /// A hotbar switch refreshes the newly held slot
    ///
    /// @param event the held-slot change
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHeld(final PlayerItemHeldEvent event) {
        this.service.refreshSlot(event.getPlayer(), event.getNewSlot());
    }

    /// Both swapped items are refreshed
    ///
    /// @param event the hand swap
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwapHands(final PlayerSwapHandItemsEvent event) {
        // Each hand is replaced only when a refreshed visual exists; otherwise the swapped item
        // passes through untouched.
        this.service.refreshVisual(event.getMainHandItem()).ifPresent(event::setMainHandItem);
        this.service.refreshVisual(event.getOffHandItem()).ifPresent(event::setOffHandItem);
    }

    /// The inventory is refreshed on join
    ///
    /// @param event the join
    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        this.service.refreshInventory(event.getPlayer());
    }

    /// The player's inventory is refreshed at every inventory open
    ///
    /// @param event the open
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(final InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            this.service.refreshInventory(player);
        }
    }

    /// Drop the player's session state
    ///
    /// @param event the quit
    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // Clears the per-player guard and cooldown maps so they do not grow with every player who
        // has ever joined.
        this.service.forget(event.getPlayer().getUniqueId());
    }
}
