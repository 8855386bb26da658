// Stand-in for the Paper API (org.bukkit.event.entity.ProjectileLaunchEvent): a projectile is launched.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Extends EntityEvent directly, whereas Bukkit's extends EntitySpawnEvent and so also has
 * getLocation().
 */
public class ProjectileLaunchEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public ProjectileLaunchEvent(Entity what) {
        super(what);
    }

    /** The launched projectile (CreativeManager reads its shooter). */
    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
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
