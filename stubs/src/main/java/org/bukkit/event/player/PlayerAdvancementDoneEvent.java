// Stand-in for the Paper API (org.bukkit.event.player.PlayerAdvancementDoneEvent): a player completed an advancement.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerAdvancementDoneEvent(Player who) {
        super(who);
    }
}
