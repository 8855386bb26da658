// Stand-in for the Paper API (org.bukkit.event.vehicle.VehicleEnterEvent): an entity gets into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class VehicleEnterEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Entity entered;

    /**
     * Holds no vehicle, unlike Paper's event, which also takes and returns the vehicle entered.
     */
    public VehicleEnterEvent(Entity entered) {
        this.entered = entered;
    }

    public Entity getEntered() {
        return entered;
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
