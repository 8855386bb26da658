// Stand-in for the Paper API (org.bukkit.inventory.CraftingInventory): a crafting grid (slot 0 the result, then the matrix).
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    void setResult(ItemStack item);

    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] items);

    Recipe getRecipe();
}
