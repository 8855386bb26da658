// Stand-in for the Paper API (org.bukkit.block.Block): a block position in a world, implemented by standin.StandinBlock.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of the block; changes reach the world through BlockState.update. */
    BlockState getState();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    boolean isEmpty();

    boolean isLiquid();

    boolean isPassable();

    boolean isSolid();

    /** Breaks the block and drops what it drops. */
    boolean breakNaturally(ItemStack tool);
}
