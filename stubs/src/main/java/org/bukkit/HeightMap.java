// Stand-in for the Paper API (org.bukkit.HeightMap): which blocks count when looking for the highest block of a column.
package org.bukkit;

public enum HeightMap {
    /** Highest block that is not air. */
    WORLD_SURFACE,
    /** Highest solid or liquid block, leaves not counted. */
    MOTION_BLOCKING_NO_LEAVES
}
