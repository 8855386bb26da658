// Stand-in for the Paper API (org.bukkit.inventory.ShapedRecipe): a crafting recipe with a shape of up to 3x3 characters and a choice per character.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** Sets the rows; characters without an ingredient stay empty slots. */
    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        }
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material material) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(material));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        // Any key is stored here; Paper throws unless the character appears in the shape.
        ingredients.put(key, choice);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** Every character of the shape, mapped to its choice or to null for an empty slot. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> out = new HashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.put(c, ingredients.get(c));
            }
        }
        return out;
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
