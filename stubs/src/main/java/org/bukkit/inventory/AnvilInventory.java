// Stand-in for the Paper API (org.bukkit.inventory.AnvilInventory): an anvil menu's slots (0 and 1 inputs, 2 result).
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
}
