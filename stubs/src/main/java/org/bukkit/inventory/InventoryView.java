// Stand-in for the Paper API (org.bukkit.inventory.InventoryView): an open menu, its top and bottom inventories and title; implemented by standin.StandinInventoryView.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();

    /** The viewer's own inventory, shown below the top one (its raw slots follow the top's). */
    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    String getTitle();

    void setTitle(String title);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}
