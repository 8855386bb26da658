// Stand-in for the Paper API (org.bukkit.inventory.meta.BlockStateMeta): the block state carried by a block item (spawner, shulker box ...).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    BlockState getBlockState();

    void setBlockState(BlockState state);
}
