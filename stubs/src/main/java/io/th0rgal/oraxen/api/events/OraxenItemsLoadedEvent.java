// Stand-in for Oraxen (io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent): Oraxen has (re)loaded its items.
package io.th0rgal.oraxen.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class OraxenItemsLoadedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
