// Stand-in for the Paper API (org.bukkit.inventory.BrewerInventory): a brewing stand's slots (0-2 bottles, 3 ingredient, 4 fuel).
package org.bukkit.inventory;

public interface BrewerInventory extends Inventory {
    ItemStack getIngredient();
}
