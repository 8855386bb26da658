package codes.castled.allium.tool.powertool;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the server's events into powertool triggers for {@link PowerToolBehavior}, drops a
 * player's session state on quit, and keeps mobs from picking up items a disarm action has
 * blocked.
 *
 * <p>Listener methods run on the server thread.
 */
public final class PowerToolListener implements Listener {

    private static final String MAIN = PowerToolBinding.HAND_MAIN;
    private static final String OFF = PowerToolBinding.HAND_OFF;

    private final PowerToolBehavior behavior;

    public PowerToolListener(PowerToolBehavior behavior) {
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /**
     * Left and right clicks, in the air or on a block. Not ignoreCancelled: air clicks arrive
     * already cancelled, so a denied item use is what skips them.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // PHYSICAL is stepping on a block, not a click. A null hand comes with such events, and a
        // denied item use means the click is not an item use.
        if (action == Action.PHYSICAL || event.getHand() == null
                || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        // Only the off hand maps to OFF; every other slot is treated as the main hand.
        String hand = event.getHand() == EquipmentSlot.OFF_HAND ? OFF : MAIN;
        Player player = event.getPlayer();
        // Only clicks pass a sneaking variant. The other handlers pass null, so only their plain
        // trigger fires.
        fire(player, event.getItem(), hand,
                left ? PowerToolTrigger.LEFT : PowerToolTrigger.RIGHT,
                left ? PowerToolTrigger.SHIFT_LEFT : PowerToolTrigger.SHIFT_RIGHT,
                event.getClickedBlock(), null, event, event);
    }

    /** The swap-hands key; the tool is the item held in the main hand before the swap. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // Read before the swap is applied, so this is the item leaving the main hand.
        fire(player, player.getInventory().getItemInMainHand(), MAIN, PowerToolTrigger.SWAP, null,
                null, null, event, event);
    }

    /** The drop key; cancelling it keeps the item in hand. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // The stack has already left the hand when the event fires, so it is read from the drop.
        ItemStack dropped = event.getItemDrop() == null ? null : event.getItemDrop().getItemStack();
        // The drop key always drops from the main hand, so MAIN is passed.
        fire(event.getPlayer(), dropped, MAIN, PowerToolTrigger.DROP, null, null, null, event, event);
    }

    /** Below MONITOR, so a binding that cancels the break still can. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        fire(player, player.getInventory().getItemInMainHand(), MAIN, PowerToolTrigger.ON_BREAK, null,
                event.getBlock(), null, event, event);
    }

    /** A right click on an entity, once per hand. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // The event fires once for each hand. Each call reads that hand's item, and fire skips an
        // empty hand.
        boolean off = event.getHand() == EquipmentSlot.OFF_HAND;
        ItemStack item = off ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        fire(player, item, off ? OFF : MAIN, PowerToolTrigger.ON_INTERACT_ENTITY, null,
                null, event.getRightClicked(), event, event);
    }

    /** A player's melee hit, with the main-hand item. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only direct player damagers count. A projectile's damager is the projectile, so shots
        // are ignored.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        fire(player, player.getInventory().getItemInMainHand(), MAIN, PowerToolTrigger.ON_HIT, null,
                null, event.getEntity(), event, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        ItemStack consumed = event.getItem();
        // The consumed stack is a copy; the hand is the one holding a similar item.
        ItemStack main = player.getInventory().getItemInMainHand();
        // When both hands hold similar stacks, the main hand is chosen. A null on either side
        // falls back to the off hand.
        String hand = main != null && consumed != null && main.isSimilar(consumed) ? MAIN : OFF;
        fire(player, hand.equals(MAIN) ? main : player.getInventory().getItemInOffHand(), hand,
                PowerToolTrigger.ON_CONSUME, null, null, null, event, event);
    }

    /** Every fishing state; the binding's fishing filter reads the state from the event. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        // The rod is in the main hand unless only the off hand holds one.
        boolean off = (main == null || main.getType() != Material.FISHING_ROD)
                && player.getInventory().getItemInOffHand() != null
                && player.getInventory().getItemInOffHand().getType() == Material.FISHING_ROD;
        fire(player, off ? player.getInventory().getItemInOffHand() : main, off ? OFF : MAIN,
                PowerToolTrigger.ON_FISH, null, null, null, event, event);
    }

    /**
     * MONITOR runs after every other quit listener, so their handlers still see the session state
     * before it is dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        behavior.cleanupPlayer(event.getPlayer().getUniqueId());
    }

    /** Mobs may not pick up what a disarm action dropped while its block lasts; players may. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Players are excluded, so a disarmed player's own item can still be picked up.
        if (!(event.getEntity() instanceof Player)
                && behavior.actions().pickupSuppression().isBlocked(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Fires the sneaking variant first when there is one and the player sneaks; when no binding
     * handles it, the plain trigger gets its turn, whose own sneak condition then applies.
     */
    private void fire(Player player, @Nullable ItemStack item, String hand, PowerToolTrigger trigger,
                      @Nullable PowerToolTrigger sneakTrigger, @Nullable Block block,
                      @Nullable Entity entity, Cancellable cancellable, Event cause) {
        // An empty hand never triggers, so bindings only ever see a real item.
        if (item == null || item.getType().isAir()) {
            return;
        }
        // handleTrigger's result decides whether the plain trigger also runs: true for the sneak
        // trigger stops it.
        if (sneakTrigger != null && player.isSneaking()
                && behavior.handleTrigger(player, item, hand, sneakTrigger, block, entity, cancellable, cause)) {
            return;
        }
        behavior.handleTrigger(player, item, hand, trigger, block, entity, cancellable, cause);
    }
}
