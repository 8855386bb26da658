// Stand-in for the Paper API (org.bukkit.inventory.SmithingInventory): a smithing table's slots (template, base, addition, result).
package org.bukkit.inventory;

public interface SmithingInventory extends Inventory {
}
