// Stand-in for the Paper API (org.bukkit.inventory.Recipe): a recipe and its result.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
