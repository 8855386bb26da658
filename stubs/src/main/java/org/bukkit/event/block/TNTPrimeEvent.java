// Stand-in for the Paper API (org.bukkit.event.block.TNTPrimeEvent): a TNT block is about to be primed.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Entity primingEntity;

    /**
     * Has no prime cause or priming block, unlike Bukkit's event, which offers getCause() and
     * getPrimingBlock().
     */
    public TNTPrimeEvent(Block block, Entity primingEntity) {
        super(block);
        this.primingEntity = primingEntity;
    }

    public Entity getPrimingEntity() {
        return primingEntity;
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
