// Stand-in for the Paper API (org.bukkit.event.entity.ExplosionPrimeEvent): an entity (TNT, a creeper ...) is about to explode.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Has no radius or fire flag, unlike Bukkit's event with getRadius() and getFire().
     */
    public ExplosionPrimeEvent(Entity what) {
        super(what);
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
