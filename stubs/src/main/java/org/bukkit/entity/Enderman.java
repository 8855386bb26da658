// Stand-in for the Paper API (org.bukkit.entity.Enderman): an enderman and the block it carries.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface Enderman extends Monster {
    BlockData getCarriedBlock();

    void setCarriedBlock(BlockData blockData);
}
