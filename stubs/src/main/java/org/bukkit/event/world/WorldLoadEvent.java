// Stand-in for the Paper API (org.bukkit.event.world.WorldLoadEvent): a world has been loaded.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class WorldLoadEvent extends WorldEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public WorldLoadEvent(World world) {
        super(world);
    }
}
