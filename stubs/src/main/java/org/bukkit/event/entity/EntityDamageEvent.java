// Stand-in for the Paper API (org.bukkit.event.entity.EntityDamageEvent): an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Fixed here; Paper lets listeners change it with setDamage().
     */
    private final double damage;

    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
        this.damage = damage;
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

    /** The damage after reductions; the stand-in models no armour, so it is the damage dealt. */
    public double getFinalDamage() {
        return damage;
    }
}
