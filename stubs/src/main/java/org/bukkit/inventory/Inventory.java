// Stand-in for the Paper API (org.bukkit.inventory.Inventory): a numbered set of item slots, implemented by standin.StandinInventory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the stacks where they fit; what does not fit comes back by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    boolean contains(Material material);

    HashMap<Integer, ? extends ItemStack> all(Material material);

    int first(Material material);

    boolean isEmpty();

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();

    /** Where a block's inventory is; null for menus and entities' inventories. */
    Location getLocation();

    @Override
    ListIterator<ItemStack> iterator();
}
