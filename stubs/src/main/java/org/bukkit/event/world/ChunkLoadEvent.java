// Stand-in for the Paper API (org.bukkit.event.world.ChunkLoadEvent): a chunk has been loaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public ChunkLoadEvent(Chunk chunk) {
        super(chunk);
    }
}
