// Stand-in for the Paper API (org.bukkit.block.BlockSupport): how much of a face must be sturdy.
package org.bukkit.block;

public enum BlockSupport {
    FULL, CENTER, RIGID
}
