// Stand-in for the Paper API (org.bukkit.event.inventory.FurnaceBurnEvent): a furnace starts burning a fuel item.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class FurnaceBurnEvent extends org.bukkit.event.block.BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final ItemStack fuel;

    /**
     * Unlike Paper, no burn time is taken here, and there is no burn-time or burning getter or
     * setter.
     */
    public FurnaceBurnEvent(Block furnace, ItemStack fuel) {
        super(furnace);
        this.fuel = fuel;
    }

    public ItemStack getFuel() {
        return fuel;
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
}
