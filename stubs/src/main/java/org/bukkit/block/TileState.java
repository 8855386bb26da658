// Stand-in for the Paper API (org.bukkit.block.TileState): the state of a block with tile data (sign, container, spawner ...).
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
