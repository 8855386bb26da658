// Stand-in for CraftEngine (net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent): CraftEngine finished (re)loading its content.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CraftEngineReloadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
