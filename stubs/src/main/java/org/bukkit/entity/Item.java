// Stand-in for the Paper API (org.bukkit.entity.Item): an item lying on the ground.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    /** The stack this entity carries (PowerToolListener reads what a player dropped). */
    ItemStack getItemStack();
}
