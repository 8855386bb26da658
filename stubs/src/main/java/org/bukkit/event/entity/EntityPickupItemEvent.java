// Stand-in for the Paper API (org.bukkit.event.entity.EntityPickupItemEvent): a living entity picks up an item lying on the ground.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Item item;

    /**
     * Takes no remaining count, while Bukkit's event also reports through getRemaining() how many
     * items stay on the ground.
     */
    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        super(entity);
        this.item = item;
    }

    public Item getItem() {
        return item;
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

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
