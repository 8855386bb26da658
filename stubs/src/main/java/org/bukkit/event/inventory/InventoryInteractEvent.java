// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryInteractEvent): the base of the events where a player acts on an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }
}
