// Stand-in for the Paper API (org.bukkit.block.data.Levelled): a fluid's level (0 is a source).
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);

    int getMaximumLevel();
}
