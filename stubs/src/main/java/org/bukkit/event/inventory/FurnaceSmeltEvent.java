// Stand-in for the Paper API (org.bukkit.event.inventory.FurnaceSmeltEvent): a furnace finishes smelting an item.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class FurnaceSmeltEvent extends org.bukkit.event.block.BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final ItemStack source;
    /**
     * Final with no setter, unlike Paper, where setResult lets a listener replace the smelted
     * item.
     */
    private final ItemStack result;

    public FurnaceSmeltEvent(Block furnace, ItemStack source, ItemStack result) {
        super(furnace);
        this.source = source;
        this.result = result;
    }

    public ItemStack getSource() {
        return source;
    }

    public ItemStack getResult() {
        return result;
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
