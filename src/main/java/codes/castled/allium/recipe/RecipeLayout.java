package codes.castled.allium.recipe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.jetbrains.annotations.Nullable;

/**
 * One recipe, reduced to a 3×3 crafting grid (slot numbers are 1-based, row
 * major — 1‑3 top, 4‑6 middle, 7‑9 bottom, matching the vanilla crafting
 * window). Ingredient slots hold <em>lists</em> because a slot cycles through
 * the acceptable items for its ingredient.
 *
 * @param kind       how the recipe gets made (decides the station glyph)
 * @param result     what the recipe produces, amount included
 * @param slots      acceptable ingredients per present slot — absent slots are
 *                   empty
 * @param station    inventory slot of the crafting station to show, or -1
 *                   when there is none
 * @param experience XP the recipe awards (cooking only)
 * @param cookingTicks how long cooking takes (cooking only)
 */
public record RecipeLayout(Kind kind, ItemStack result, Map<Integer, List<ItemStack>> slots,
                           int station, float experience, int cookingTicks) {

    /** The result slot. */
    public static final int RESULT = 0;
    /** Top/center/bottom middle slots of the crafting window. */
    static final int TOP = 2, CENTER = 5, BOTTOM = 8;

    public enum Kind {
        SHAPED("Crafting", null),
        SHAPELESS("Crafting (any arrangement)", null),
        SMITHING("Smithing", Material.SMITHING_TABLE),
        STONECUTTING("Stonecutting", Material.STONECUTTER),
        SMELTING("Smelting", Material.FURNACE),
        BLASTING("Blasting", Material.BLAST_FURNACE),
        SMOKING("Smoking", Material.SMOKER),
        CAMPFIRE("Campfire cooking", Material.CAMPFIRE);

        private final String label;
        private final @Nullable Material station;

        Kind(String label, @Nullable Material station) {
            this.label = label;
            this.station = station;
        }

        public String label() {
            return label;
        }

        public @Nullable Material station() {
            return station;
        }

        /** Whether a kind takes a fuel item (campfires don't).
         *  The viewer marks the fuel slot only for these. */
        boolean fuel() {
            return this == SMELTING || this == BLASTING || this == SMOKING;
        }
    }

    public RecipeLayout {
        // Empty choice lists are dropped and the rest copied, so an absent slot and an empty slot
        // read the same and shown() never indexes an empty list.
        Map<Integer, List<ItemStack>> copy = new LinkedHashMap<>();
        slots.forEach((slot, choices) -> {
            if (!choices.isEmpty()) copy.put(slot, List.copyOf(choices));
        });
        // The map is rebuilt and wrapped, so callers can't change the slots after construction.
        slots = Collections.unmodifiableMap(copy);
    }

    /** Whether any slot has alternatives to cycle — decides the ticker's work. */
    public boolean cycles() {
        return slots.values().stream().anyMatch(choices -> choices.size() > 1);
    }

    /** The item a slot shows at the given <em>frame</em> — a shared counter the
     *  caller advances, so slots with different choice counts cycle at
     *  their own pace. {@code null} for an empty slot. */
    public @Nullable ItemStack shown(int slot, long frame) {
        List<ItemStack> choices = slots.get(slot);
        // floorMod keeps the index in range for negative frames too; with three choices, frame 7
        // shows choice 1 and frame -1 shows choice 2.
        return choices == null ? null
                : choices.get((int) Math.floorMod(frame, (long) choices.size()));
    }

    /**
     * Normalize a bukkit recipe, or {@code null} when it has no result or its
     * type isn't one the viewer knows how to draw.
     */
    public static @Nullable RecipeLayout of(Recipe recipe) {
        ItemStack result = recipe.getResult();
        if (result == null || result.getType().isAir()) return null;
        Map<Integer, List<ItemStack>> slots = new LinkedHashMap<>();
        if (recipe instanceof ShapedRecipe shaped) {
            String[] shape = shaped.getShape();
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            // Shapes are read at most three rows by three columns; anything wider or taller is cut
            // off, not wrapped.
            for (int row = 0; row < Math.min(3, shape.length); row++) {
                for (int column = 0; column < Math.min(3, shape[row].length()); column++) {
                    // Row 1, column 2 lands on slot 1 + 3 + 2 = 6. A shape character with no
                    // choice yields null and leaves the slot empty.
                    put(slots, 1 + row * 3 + column, choices.get(shape[row].charAt(column)));
                }
            }
            return new RecipeLayout(Kind.SHAPED, result, slots, -1, 0f, 0);
        }
        if (recipe instanceof ShapelessRecipe shapeless) {
            List<RecipeChoice> choices = shapeless.getChoiceList();
            // Only the first nine ingredients get a slot; extra ones are not shown.
            for (int i = 0; i < Math.min(9, choices.size()); i++) {
                put(slots, 1 + i, choices.get(i));
            }
            return new RecipeLayout(Kind.SHAPELESS, result, slots, -1, 0f, 0);
        }
        if (recipe instanceof SmithingTransformRecipe smithing) {
            // template, base and addition read left to right across the middle row
            put(slots, 4, smithing.getTemplate());
            put(slots, 5, smithing.getBase());
            put(slots, 6, smithing.getAddition());
            // The station goes in slot 2, above the template, base and addition row.
            return new RecipeLayout(Kind.SMITHING, result, slots, TOP, 0f, 0);
        }
        if (recipe instanceof StonecuttingRecipe cutting) {
            put(slots, 2, cutting.getInputChoice());
            return new RecipeLayout(Kind.STONECUTTING, result, slots, CENTER, 0f, 0);
        }
        if (recipe instanceof CookingRecipe<?> cooking) {
            Kind kind = recipe instanceof BlastingRecipe ? Kind.BLASTING
                    : recipe instanceof SmokingRecipe ? Kind.SMOKING
                    : recipe instanceof CampfireRecipe ? Kind.CAMPFIRE
                    : recipe instanceof FurnaceRecipe ? Kind.SMELTING : null;
            // Cooking recipes of any other subtype aren't drawn.
            if (kind == null) return null;
            // The input sits in slot 2 and the station in slot 5, directly below it.
            put(slots, 2, cooking.getInputChoice());
            return new RecipeLayout(kind, result, slots, CENTER, cooking.getExperience(), cooking.getCookingTime());
        }
        // Transmute recipes have no common bukkit type here, so they are read
        // structurally through their getInput/getMaterial accessors and shown
        // as a two-slot shapeless grid.
        RecipeChoice input = choice(recipe, "getInput");
        RecipeChoice material = choice(recipe, "getMaterial");
        // Both accessors must yield a choice and the class name must contain "Transmute"; anything
        // else falls through to null.
        if (recipe.getClass().getSimpleName().contains("Transmute")
                && input != null && material != null) {
            put(slots, 1, input);
            put(slots, 2, material);
            return new RecipeLayout(Kind.SHAPELESS, result, slots, -1, 0f, 0);
        }
        return null;
    }

    /**
     * Every drawable recipe producing {@code wanted}, ordered by kind.
     * Recipes with an empty grid are dropped since there's nothing to show.
     */
    public static List<RecipeLayout> forItem(ItemStack wanted, List<Recipe> recipes) {
        List<RecipeLayout> layouts = new ArrayList<>();
        for (Recipe recipe : recipes) {
            ItemStack result = recipe.getResult();
            // Recipes are filtered on their result first, so of() only runs on recipes that could
            // match.
            if (result == null || !result.isSimilar(wanted)) continue;
            RecipeLayout layout = of(recipe);
            if (layout != null && !layout.slots().isEmpty()) layouts.add(layout);
        }
        // The sort is stable, so recipes of the same kind keep the order they came in.
        layouts.sort(Comparator.comparingInt(layout -> layout.kind().ordinal()));
        return layouts;
    }

    /** Concrete items a {@link RecipeChoice} accepts — one item per material
     *  for material choices, single copies of the stacks for exact choices. */
    static List<ItemStack> items(@Nullable RecipeChoice choice) {
        List<ItemStack> items = new ArrayList<>();
        if (choice instanceof RecipeChoice.MaterialChoice material) {
            for (Material entry : material.getChoices()) {
                // Air and non-item materials are skipped, since they can't sit in a slot.
                if (entry != null && !entry.isAir() && entry.isItem()) items.add(new ItemStack(entry));
            }
        } else if (choice instanceof RecipeChoice.ExactChoice exact) {
            for (ItemStack entry : exact.getChoices()) {
                if (entry != null && !entry.getType().isAir()) {
                    ItemStack one = entry.clone();
                    // The amount is forced to 1 so the grid shows one unit per ingredient,
                    // whatever the exact stack held.
                    one.setAmount(1);
                    items.add(one);
                }
            }
        } else if (choice != null) {
            try { // other choice types — take their sample rather than drop the slot
                var sample = choice.getItemStack();
                if (sample != null && !sample.getType().isAir()) items.add(sample.clone());
            } catch (RuntimeException ignored) {
                // choice types without a sample item: leave the slot empty
            }
        }
        return items;
    }

    private static void put(Map<Integer, List<ItemStack>> slots, int slot, @Nullable RecipeChoice choice) {
        List<ItemStack> items = items(choice);
        // A choice with no usable items leaves the slot absent rather than empty.
        if (!items.isEmpty()) slots.put(slot, items);
    }

    /** Reads a choice through a no-argument accessor; {@code null} when absent. */
    private static @Nullable RecipeChoice choice(Recipe recipe, String method) {
        try {
            Method getter = recipe.getClass().getMethod(method);
            Object value = getter.invoke(recipe);
            return value instanceof RecipeChoice choice ? choice : null;
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return null;
        }
    }
}
