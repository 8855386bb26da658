// Stand-in server part (not Paper API): the server's built-in recipes: the vanilla storage-block crafts both ways and the ore smelts, as /condense and /recipe look them up.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class StandinRecipes {
    private StandinRecipes() {
    }

    // item, its 3x3 storage block
    private static final String[][] STORAGE = {
            {"IRON_INGOT", "IRON_BLOCK"}, {"GOLD_INGOT", "GOLD_BLOCK"}, {"DIAMOND", "DIAMOND_BLOCK"},
            {"EMERALD", "EMERALD_BLOCK"}, {"COAL", "COAL_BLOCK"}, {"REDSTONE", "REDSTONE_BLOCK"},
            {"LAPIS_LAZULI", "LAPIS_BLOCK"}, {"NETHERITE_INGOT", "NETHERITE_BLOCK"}, {"COPPER_INGOT", "COPPER_BLOCK"},
            {"IRON_NUGGET", "IRON_INGOT"}, {"GOLD_NUGGET", "GOLD_INGOT"}, {"SLIME_BALL", "SLIME_BLOCK"},
            {"BONE_MEAL", "BONE_BLOCK"}, {"WHEAT", "HAY_BLOCK"}, {"RAW_IRON", "RAW_IRON_BLOCK"},
            {"RAW_GOLD", "RAW_GOLD_BLOCK"}, {"RAW_COPPER", "RAW_COPPER_BLOCK"}, {"DRIED_KELP", "DRIED_KELP_BLOCK"}};
    // input, result, experience
    private static final Object[][] SMELTING = {
            {"RAW_IRON", "IRON_INGOT", 0.7f}, {"RAW_GOLD", "GOLD_INGOT", 1.0f}, {"RAW_COPPER", "COPPER_INGOT", 0.7f},
            {"IRON_ORE", "IRON_INGOT", 0.7f}, {"GOLD_ORE", "GOLD_INGOT", 1.0f}, {"COBBLESTONE", "STONE", 0.1f},
            {"SAND", "GLASS", 0.1f}};

    /** Every built-in recipe whose materials this server knows. */
    public static List<Recipe> vanilla() {
        List<Recipe> out = new ArrayList<>();
        for (String[] pair : STORAGE) {
            Material item = material(pair[0]);
            Material block = material(pair[1]);
            if (item == null || block == null) {
                continue;
            }
            String itemKey = pair[0].toLowerCase(Locale.ROOT);
            String blockKey = pair[1].toLowerCase(Locale.ROOT);
            out.add(new ShapedRecipe(NamespacedKey.minecraft(blockKey), new ItemStack(block))
                    .shape("###", "###", "###").setIngredient('#', item));
            out.add(new ShapelessRecipe(NamespacedKey.minecraft(itemKey + "_from_" + blockKey), new ItemStack(item, 9))
                    .addIngredient(1, block));
        }
        for (Object[] smelt : SMELTING) {
            Material input = material((String) smelt[0]);
            Material result = material((String) smelt[1]);
            if (input == null || result == null) {
                continue;
            }
            out.add(new FurnaceRecipe(NamespacedKey.minecraft(((String) smelt[1]).toLowerCase(Locale.ROOT)
                    + "_from_smelting_" + ((String) smelt[0]).toLowerCase(Locale.ROOT)), new ItemStack(result),
                    new RecipeChoice.MaterialChoice(input), (Float) smelt[2], 200));
        }
        return out;
    }

    private static Material material(String name) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
