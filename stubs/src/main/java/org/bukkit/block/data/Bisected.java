// Stand-in for the Paper API (org.bukkit.block.data.Bisected): one half of a two-part block (door, tall plant, stairs).
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();
}
