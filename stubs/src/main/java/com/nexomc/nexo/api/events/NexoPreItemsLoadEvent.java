// Stand-in for Nexo (com.nexomc.nexo.api.events.NexoPreItemsLoadEvent): Nexo is about to (re)load its items.
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoPreItemsLoadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
