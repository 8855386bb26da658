// Stand-in for the Paper API (org.bukkit.block.data.type.Leaves): leaves, placed by a player (persistent) or grown, and their distance to a log.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    boolean isPersistent();

    void setPersistent(boolean persistent);

    int getDistance();

    void setDistance(int distance);
}
