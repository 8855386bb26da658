/*
 * Handles the recipe command: it works out which item a player means and opens a recipe page for
 * it in the recipe viewer. The item comes from the main hand or from a typed name, and the page
 * number is optional. A typed name is tried against the items module first, then a module material
 * lookup, then Bukkit's material matcher. The viewer is fetched through a supplier on each use,
 * and a null viewer stops the command before any argument checks.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.worth.WorthCommand;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.recipe.RecipeLayout;
import codes.castled.allium.recipe.RecipeViewer;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class RecipeCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final Supplier<RecipeViewer> viewer;

    public RecipeCommand(PluginStart plugin, Supplier<RecipeViewer> viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.RECIPE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Console senders are refused here, before argument checks, because recipes open in the
        // player's own view.
        if (!(sender instanceof Player player)) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_ONLY);
            return;
        }
        RecipeViewer recipes = viewer.get();
        if (recipes == null) {
            UtilitySupport.send(plugin, sender, Messages.MODULE_DISABLED);
            return;
        }
        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        int page = 1;
        // Argument shapes: none means the held item on page 1, "/recipe 3" means the held item on
        // page 3, and "/recipe diamond 2" means a named item on page 2. A second word that is not
        // a number is rejected.
        String selector = args.length == 0 ? "hand" : args[0];
        // A single argument of at most four digits counts as a page, not an item, so "/recipe 3"
        // keeps the hand selector. Four digits cap the value at 9999, so parseInt cannot overflow.
        if (args.length == 1 && args[0].matches("[0-9]{1,4}")) {
            selector = "hand";
            page = Integer.parseInt(args[0]);
        } else if (args.length == 2) {
            if (!args[1].matches("[0-9]{1,4}")) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            page = Integer.parseInt(args[1]);
        }
        ItemStack item;
        if (selector.equalsIgnoreCase("hand")) {
            var hand = player.getInventory().getItemInMainHand();
            if (hand == null || hand.getType().isAir()) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            // The held stack is passed through the viewer's lookup before its recipes are fetched.
            item = recipes.lookup(hand);
        } else {
            item = resolve(selector);
            if (item == null) {
                UtilitySupport.send(plugin, player, Messages.RECIPE_UNKNOWN_ITEM, "{item}", selector);
                return;
            }
        }
        String name = UtilitySupport.itemName(item);
        List<RecipeLayout> layouts = recipes.recipes(item);
        if (layouts.isEmpty()) {
            UtilitySupport.send(plugin, player, Messages.RECIPE_NONE, "{item}", name);
            return;
        }
        // The regex allows "0", and it also allows pages beyond the last recipe, so both are
        // caught here. With 3 layouts, page 4 reports the count 3 and stops.
        if (page < 1 || page > layouts.size()) {
            UtilitySupport.send(plugin, player, Messages.RECIPE_BAD_NUMBER, "{item}", name, "{count}",
                    Integer.toString(layouts.size()));
            return;
        }
        // Pages are 1-based for the user but 0-based for the viewer, so page 1 opens index 0.
        recipes.open(player, item, page - 1);
    }

    private @Nullable ItemStack resolve(String query) {
        // The items module is used only if it is loaded and enabled; otherwise only the Bukkit
        // material match below applies.
        if (plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()) {
            try {
                var spec = items.parser().parse(query);
                var prepared = items.library().build(spec, true);
                if (!prepared.items().isEmpty()) {
                    // Only the first built item is used, as a clone with amount 1. It is passed
                    // through the viewer's lookup when a viewer is present, so both branches give
                    // the same normalised stack.
                    ItemStack stack = prepared.items().get(0).stack().clone();
                    stack.setAmount(1);
                    return viewer.get() == null ? stack : viewer.get().lookup(stack);
                }
            } catch (RuntimeException ignored) {
            }
            var material = items.material(query);
            if (material != null && material.isItem()) {
                return new ItemStack(material);
            }
        }
        // Air and materials that are not items never resolve, so the caller reports the query as
        // unknown.
        var material = Material.matchMaterial(query);
        return material == null || !material.isItem() || material.isAir() ? null : new ItemStack(material);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Only the first argument, once non-empty, gets suggestions; page numbers get none.
        if (args.length != 1) return List.of();
        String input = args[0].toLowerCase(Locale.ROOT);
        if (input.isEmpty()) return List.of();
        return WorthCommand.items(plugin, input);
    }
}
