// Stand-in for the Paper API (org.bukkit.block.BlockState): a snapshot of a block (type, data, tile contents), written back by update.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    /** Writes the snapshot to the world; without force only when the block is still of the snapshot's type. */
    boolean update(boolean force, boolean applyPhysics);
}
