// Stand-in for the Paper API (org.bukkit.block.data.BlockData): a block's type with its properties, implemented by standin.StandinBlockData.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** The form Bukkit.createBlockData reads back, e.g. minecraft:oak_stairs[facing=north,half=bottom]. */
    String getAsString();

    /** Whether the block can stand at the block's position (plants and torches need ground). */
    boolean isSupported(Block block);

    boolean isFaceSturdy(BlockFace face, BlockSupport support);
}
