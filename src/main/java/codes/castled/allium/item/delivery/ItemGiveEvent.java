/*
 * Cancellable Bukkit event describing a give: who asked, which player receives it, which items and
 * whether equipping was requested. Listeners can read the event or cancel it through the cancelled
 * flag. The static handler list is shared by every instance, as Bukkit's event registration
 * expects.
 */
package codes.castled.allium.item.delivery;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class ItemGiveEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender source;
    private final Player target;
    private final List<ItemStack> items;
    private final boolean equipRequested;

    private boolean cancelled;

    public ItemGiveEvent(final CommandSender source, final Player target, final List<ItemStack> items, final boolean equipRequested) {
        this.source = source;
        this.target = target;
        // List.copyOf takes a fixed snapshot, so later changes to the caller's list do not reach
        // the event; it throws on a null list or null elements.
        this.items = List.copyOf(items);
        this.equipRequested = equipRequested;
    }

    public CommandSender getSource() {
        return this.source;
    }

    public Player getTarget() {
        return this.target;
    }

    public List<ItemStack> getItems() {
        // Hands out clones, so a listener that changes a returned stack leaves the event's own
        // stacks as they were.
        return this.items.stream().map(ItemStack::clone).toList();
    }

    public boolean isEquipRequested() {
        return this.equipRequested;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
