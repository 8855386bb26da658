// Stand-in for the Paper API (org.bukkit.event.player.PlayerInteractAtEntityEvent): a player right-clicks a point on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerInteractAtEntityEvent(Player who, Entity rightClicked, EquipmentSlot hand) {
        super(who, rightClicked, hand);
    }
}
