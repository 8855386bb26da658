// Stand-in for the Paper API (org.bukkit.event.hanging.HangingBreakEvent): a hanging entity is removed, with the cause.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class HangingBreakEvent extends HangingEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final RemoveCause cause;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    public RemoveCause getCause() {
        return cause;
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

    /**
     * Only three causes exist here, while Bukkit's RemoveCause also has DEFAULT and OBSTRUCTION.
     */
    public enum RemoveCause {
        ENTITY,
        EXPLOSION,
        PHYSICS
    }
}
