// Stand-in for the Paper API (org.bukkit.event.entity.EntityChangeBlockEvent): an entity changes a block (a falling block lands, an enderman takes one ...).
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Block block;
    /**
     * Only the new material is kept, while Bukkit's event also carries the new block through
     * getBlockData().
     */
    private final Material to;

    public EntityChangeBlockEvent(Entity what, Block block, Material to) {
        super(what);
        this.block = block;
        this.to = to;
    }

    public Block getBlock() {
        return block;
    }

    public Material getTo() {
        return to;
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
