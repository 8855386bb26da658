// Stand-in for the Paper API (org.bukkit.Chunk): a 16x16 column of a world, implemented by standin.StandinChunk.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    /** Block states of the tile blocks (signs, containers ...) in the chunk. */
    BlockState[] getTileEntities();

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
