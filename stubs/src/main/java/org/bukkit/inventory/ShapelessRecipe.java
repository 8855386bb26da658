// Stand-in for the Paper API (org.bukkit.inventory.ShapelessRecipe): a crafting recipe of up to nine ingredients in any arrangement.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(int count, Material material) {
        // The limit is checked per ingredient, so an overflowing count adds some before throwing,
        // where Bukkit checks the whole count first.
        for (int i = 0; i < count; i++) {
            addIngredient(new RecipeChoice.MaterialChoice(material));
        }
        return this;
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (ingredients.size() >= 9) {
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        }
        ingredients.add(choice);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
