// Stand-in for the Paper API (org.bukkit.event.world.ChunkUnloadEvent): a chunk is being unloaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
