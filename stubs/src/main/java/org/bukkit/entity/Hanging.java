// Stand-in for the Paper API (org.bukkit.entity.Hanging): a hanging entity (item frame, painting) and the face it hangs on.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    BlockFace getAttachedFace();
}
