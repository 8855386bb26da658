// Stand-in for the Paper API (org.bukkit.inventory.SmokingRecipe): a smoker recipe.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmokingRecipe extends CookingRecipe<SmokingRecipe> {
    public SmokingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result, input, experience, cookingTime);
    }
}
