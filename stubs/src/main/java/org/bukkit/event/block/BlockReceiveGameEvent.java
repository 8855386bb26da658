// Stand-in for the Paper API (org.bukkit.event.block.BlockReceiveGameEvent): a block (a sculk sensor) hears a game event caused by an entity.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockReceiveGameEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Entity entity;

    /**
     * Carries no GameEvent, unlike Bukkit's event, whose getEvent() names what the block heard.
     */
    public BlockReceiveGameEvent(Block block, Entity entity) {
        super(block);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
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
