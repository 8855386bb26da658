// Stand-in for the Paper API (org.bukkit.block.data.Rotatable): a block turned to one of sixteen directions (standing sign, banner, head).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {
    BlockFace getRotation();
}
