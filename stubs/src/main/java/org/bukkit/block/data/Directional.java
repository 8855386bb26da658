// Stand-in for the Paper API (org.bukkit.block.data.Directional): a block facing one of the horizontal (or all) directions.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
}
