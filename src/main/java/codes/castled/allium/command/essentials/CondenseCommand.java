/*
 * Condenses plain items in a player's storage slots into blocks by reusing the server's own square
 * crafting recipes. execute gathers the distinct source materials, and findRecipes scans every
 * registered recipe once to choose at most one Compression per source. Each source is then planned
 * on copied slot arrays with remove and insert, and the finished array is written back in a single
 * setStorageContents call. With no item argument, a recipe is only used if a one-ingredient
 * reverse recipe gives the same amount back; naming an item drops that requirement.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/** Converts ingredients that appear in server-registered 2x2/3x3 compression recipes. */
public final class CondenseCommand implements SpecCommandHandler {
    public static final CommandSpec SPEC = new CommandSpec("condense", "allium", "essentials",
            List.of("compact", "blocks", "toblocks"), "Craft items into blocks using the server's recipes",
            "/condense [item]", "/condense [item]", "allium.condense", null,
            List.of(CommandArgSpec.optional("item", null, SuggestionSpec.none())), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;

    public CondenseCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        // A single token is resolved to a Material. An unknown name leaves only as null, which the
        // next check turns into a usage error instead of condensing everything.
        Material only = args.length == 1 ? material(args[0]) : null;
        if (args.length > 1 || (args.length == 1 && only == null)) {
            context.sendInvalidArgs(SPEC.selfUsage());
            return;
        }
        // Refuses while the inventory is considered busy, before any slot is read.
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }

        PlayerInventory inventory = player.getInventory();
        ItemStack[] original = inventory.getStorageContents();
        // Insertion-ordered set: each material is condensed once, in the order its first matching
        // slot appears, and items with meta such as names or enchantments are never sources.
        LinkedHashSet<Material> sources = new LinkedHashSet<>();
        for (ItemStack stack : original) {
            if (plain(stack) && (only == null || stack.getType() == only)) {
                sources.add(stack.getType());
            }
        }
        // The reverse-recipe check is only required when condensing everything; naming an item
        // condenses it even without a way back.
        Map<Material, Compression> recipes = findRecipes(sources, only == null);
        // All planning happens on copies, so a failed step never touches the live inventory.
        ItemStack[] planned = cloneSlots(original);
        int crafted = 0;
        for (Material source : sources) {
            Compression recipe = recipes.get(source);
            if (recipe == null) {
                continue;
            }
            // Counts from planned rather than original, so items produced by an earlier source are
            // included if that material is itself a later source.
            int total = Arrays.stream(planned).filter(stack -> plain(stack) && stack.getType() == source)
                    .mapToInt(ItemStack::getAmount).sum();
            // Example: 20 ingots with a 9-ingredient recipe give 2 batches, which removes 18 and
            // leaves 2. Fewer than 9 skips the source.
            int batches = total / recipe.count();
            if (batches == 0) {
                continue;
            }
            // Each source gets its own copy. If the results don't fit, insert returns false and
            // the copy is dropped, leaving planned as it was.
            ItemStack[] candidate = cloneSlots(planned);
            remove(candidate, source, batches * recipe.count());
            // crafted counts result items, not consumed ingredients.
            int produced = recipe.result().getAmount() * batches;
            if (insert(candidate, recipe.result(), produced, inventory.getMaxStackSize())) {
                planned = candidate;
                crafted += produced;
            }
        }
        if (crafted == 0) {
            UtilitySupport.send(plugin, player, Messages.CONDENSE_NONE);
        } else {
            // The inventory is only written when at least one source succeeded.
            inventory.setStorageContents(planned);
            UtilitySupport.send(plugin, player, Messages.CONDENSE_DONE, "{count}", Integer.toString(crafted));
        }
    }

    /**
     * Completion only offers names for the single item token, and only through an enabled items
     * module.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        AbstractModule module = plugin.getModuleManager().getModule("items");
        return module instanceof ItemsModule items && items.isEnabled() ? items.complete(args[0]) : List.of();
    }

    private Material material(String token) {
        AbstractModule module = plugin.getModuleManager().getModule("items");
        // Falls back to Bukkit's matchMaterial when the items module is absent or disabled.
        return module instanceof ItemsModule items && items.isEnabled() ? items.material(token) : Material.matchMaterial(token);
    }

    /**
     * The result maps each source material to the recipe with the most ingredients, so a 3x3
     * recipe wins over a 2x2 one. On equal counts the first recipe the iterator yields is kept.
     */
    private Map<Material, Compression> findRecipes(Set<Material> sources, boolean requireReverse) {
        Map<Material, Compression> found = new EnumMap<>(Material.class);
        // Empty sources skip the full recipe scan.
        if (sources.isEmpty()) {
            return found;
        }
        Iterator<Recipe> recipes = plugin.getServer().recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe = recipes.next();
            List<RecipeChoice> inputs = ingredients(recipe);
            int count = inputs.size();
            // Keeps only recipes with exactly 4 or 9 non-blank ingredients and a plain block
            // result that yields fewer items than the recipe consumes.
            if ((count != 4 && count != 9) || !plain(recipe.getResult())
                    || !recipe.getResult().getType().isBlock() || recipe.getResult().getAmount() >= count) {
                continue;
            }
            for (Material source : sources) {
                // A source is rejected if it is the result itself, leaves a remainder item when
                // crafted, or is not accepted by every ingredient slot, so every cell must take
                // the same item.
                if (source == recipe.getResult().getType() || source.getCraftingRemainingItem() != null
                        || !matches(inputs, new ItemStack(source))
                        || requireReverse && !hasReverse(source, recipe.getResult(), count)) {
                    continue;
                }
                Compression previous = found.get(source);
                if (previous == null || count > previous.count()) {
                    found.put(source, new Compression(count, recipe.getResult()));
                }
            }
        }
        return found;
    }

    /**
     * Looks for a recipe whose single ingredient is the result and whose output amount times the
     * result amount equals count. For example, a block giving 9 ingots matches 9 ingots giving 1
     * block, since 9 × 1 = 9.
     */
    private boolean hasReverse(Material source, ItemStack result, int count) {
        for (Recipe reverse : plugin.getServer().getRecipesFor(new ItemStack(source))) {
            ItemStack output = reverse.getResult();
            List<RecipeChoice> inputs = ingredients(reverse);
            if (plain(output) && output.getAmount() * result.getAmount() == count
                    && inputs.size() == 1 && matches(inputs, result)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(List<RecipeChoice> choices, ItemStack stack) {
        // An empty list matches anything, so callers check the ingredient count first.
        return choices.stream().allMatch(choice -> choice.test(stack));
    }

    /**
     * Flattens a recipe into its non-blank ingredient choices; anything other than a shaped or
     * shapeless recipe gives an empty list.
     */
    private static List<RecipeChoice> ingredients(Recipe recipe) {
        if (recipe instanceof ShapelessRecipe shapeless) {
            return shapeless.getChoiceList();
        }
        if (!(recipe instanceof ShapedRecipe shaped)) {
            return List.of();
        }
        String[] shape = shaped.getShape();
        // Only shapes whose row count equals the first row's length are used. Others return empty,
        // so the 4/9 count filter drops them.
        if (shape.length == 0 || shape.length != shape[0].length()) {
            return List.of();
        }
        Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
        List<RecipeChoice> ingredients = new ArrayList<>();
        for (String row : shape) {
            for (int i = 0; i < row.length(); i++) {
                RecipeChoice choice = choices.get(row.charAt(i));
                // Shape characters with no choice, such as blanks, are not counted, so a 3x3 shape
                // with gaps gives fewer than 9.
                if (choice != null) {
                    ingredients.add(choice);
                }
            }
        }
        return ingredients;
    }

    /**
     * Plain means not air and carrying no item meta, which keeps named or enchanted items out of
     * both counting and removal.
     */
    private static boolean plain(ItemStack stack) {
        return !UtilitySupport.isAir(stack) && !stack.hasItemMeta();
    }

    private static ItemStack[] cloneSlots(ItemStack[] slots) {
        // Stacks are cloned, so setAmount on the copy leaves the source array's stacks unchanged.
        return Arrays.stream(slots).map(stack -> stack == null ? null : stack.clone()).toArray(ItemStack[]::new);
    }

    /**
     * Takes items from matching plain stacks in slot order, emptying whole slots to null and
     * trimming the last one. Callers pass no more than the counted total.
     */
    private static void remove(ItemStack[] slots, Material material, int remaining) {
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            ItemStack stack = slots[i];
            if (!plain(stack) || stack.getType() != material) {
                continue;
            }
            int count = Math.min(remaining, stack.getAmount());
            remaining -= count;
            if (count == stack.getAmount()) {
                slots[i] = null;
            } else {
                stack.setAmount(stack.getAmount() - count);
            }
        }
    }

    private static boolean insert(ItemStack[] slots, ItemStack result, int remaining, int inventoryLimit) {
        // Stacks are capped by both the item's and the inventory's maximum stack size.
        int max = Math.min(result.getMaxStackSize(), inventoryLimit);
        // First tops up existing similar stacks, then fills empty slots. For 70 results with a cap
        // of 64 and one stack of 60, 4 go onto that stack, 64 into one empty slot and 2 into
        // another.
        for (ItemStack stack : slots) {
            if (remaining == 0) {
                break;
            }
            if (stack == null || !stack.isSimilar(result) || stack.getAmount() >= max) {
                continue;
            }
            int count = Math.min(remaining, max - stack.getAmount());
            stack.setAmount(stack.getAmount() + count);
            remaining -= count;
        }
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            if (!UtilitySupport.isAir(slots[i])) {
                continue;
            }
            int count = Math.min(remaining, max);
            slots[i] = result.clone();
            slots[i].setAmount(count);
            remaining -= count;
        }
        // False means some results did not fit. The array is already partly changed at that point,
        // so callers pass a copy.
        return remaining == 0;
    }

    /**
     * count is the number of ingredients per craft; result is the stack one craft yields,
     * including its amount.
     */
    private record Compression(int count, ItemStack result) {
    }
}
