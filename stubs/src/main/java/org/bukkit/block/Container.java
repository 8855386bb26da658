// Stand-in for the Paper API (org.bukkit.block.Container): a block with an inventory (chest, barrel, hopper, furnace ...).
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder, Nameable {
    /** The live inventory of the block in the world. */
    @Override
    Inventory getInventory();

    /** The snapshot's own copy, written to the block by update. */
    Inventory getSnapshotInventory();
}
