// Stand-in for Nexo (com.nexomc.nexo.api.events.NexoItemsLoadedEvent): Nexo has (re)loaded its items.
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoItemsLoadedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
