/*
 * Runs a player's sell command and hands every actual sale to SellService.sell. execute refuses
 * consoles and wrong argument counts, then takes one of two paths. A bulk path (an inventory alias
 * or "blocks") needs allium.sell.bulk, takes no amount and sells with SaleQuantity.ALL and no
 * item. A single-item path parses an optional amount and sells either a copy of the main-hand
 * stack or the item that WorthService resolves from the first argument. complete follows the same
 * branches to suggest only arguments execute accepts.
 */
package codes.castled.allium.command.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.worth.SalePlan;
import codes.castled.allium.worth.SaleQuantity;
import codes.castled.allium.worth.SellService;
import codes.castled.allium.worth.WorthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /sell <hand|inventory|blocks|itemId> [amount]} — sells the held item, a named item,
 * or everything sellable in the inventory or among its blocks.
 *
 * <p>Selling the hand needs {@code allium.sell.hand}; the bulk scopes need {@code allium.sell.bulk}.
 */
public final class SellCommand implements SpecCommandHandler {

    /**
     * Words that select the whole-inventory scope, checked after lowercasing; execute and complete
     * both read this set so they accept the same aliases.
     */
    private static final Set<String> INVENTORY = Set.of("inventory", "invent", "all");

    private final PluginStart plugin;
    private final WorthService worth;
    private final SellService sell;

    public SellCommand(PluginStart plugin, WorthService worth, SellService sell) {
        this.plugin = plugin;
        this.worth = worth;
        this.sell = sell;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SELL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // Consoles are refused before any argument check, since every scope reads a player's
        // inventory.
        if (!(context.sender() instanceof Player player)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        // One or two arguments: the scope or item id, then an optional amount.
        if (args.length == 0 || args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // Lowercased so "Hand" or "ALL" match the scope words; args[0] keeps its case for the item
        // lookup and the unknown-item message.
        String what = args[0].toLowerCase(Locale.ROOT);
        // The typed command rebuilt and lowercased, e.g. label "sell" with args "Hand", "64" gives
        // "sell hand 64"; it is passed unchanged to SellService.sell.
        String command = (context.label() + " " + String.join(" ", args)).toLowerCase(Locale.ROOT);
        boolean blocks = what.equals("blocks");
        if (INVENTORY.contains(what) || blocks) {
            if (!player.hasPermission("allium.sell.bulk")) {
                plugin.getMessageManager().send(player, Messages.NO_PERMISSION);
                return;
            }
            // A bulk sale never takes an amount.
            if (args.length > 1) {
                context.sendInvalidArgs("/" + context.label() + " " + what);
                return;
            }
            sell.sell(player, blocks ? SalePlan.Scope.BLOCKS : SalePlan.Scope.INVENTORY,
                    null, SaleQuantity.ALL, command, true);
            return;
        }

        SaleQuantity quantity;
        try {
            // A missing amount passes null to SaleQuantity.parse; any IllegalArgumentException
            // from it becomes the invalid-amount message. The amount is parsed before the hand
            // permission check, so a bad amount is reported first.
            quantity = SaleQuantity.parse(args.length > 1 ? args[1] : null);
        } catch (IllegalArgumentException badQuantity) {
            plugin.getMessageManager().send(player, Messages.WORTH_INVALID_AMOUNT);
            return;
        }

        if (what.equals("hand")) {
            if (!player.hasPermission("allium.sell.hand")) {
                plugin.getMessageManager().send(player, Messages.NO_PERMISSION);
                return;
            }
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held == null || held.getType().isAir()) {
                plugin.getMessageManager().send(player, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            // Sell from a copy of the held stack.
            sell.sell(player, SalePlan.Scope.HAND, held.clone(), quantity, command, false);
            return;
        }

        // Any word that is not a scope is treated as an item id; a null result means the id is
        // unknown.
        ItemStack item = worth.item(args[0]);
        if (item == null) {
            plugin.getMessageManager().send(player, Messages.WORTH_UNKNOWN_ITEM, "{item}", args[0]);
            return;
        }
        sell.sell(player, SalePlan.Scope.ITEM, item, quantity, command, false);
    }

    /**
     * Consoles and more than two arguments get no suggestions; results are filtered by the
     * lowercased last argument.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length == 0 || args.length > 2) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            // Offer only scopes the sender may use, so a guest is not taught a bulk sale they are refused.
            if (player.hasPermission("allium.sell.hand")) {
                values.add("hand");
            }
            if (player.hasPermission("allium.sell.bulk")) {
                values.addAll(List.of("inventory", "all", "blocks"));
            }
            // A LinkedHashSet keeps one reference per distinct value in inventory order, and only
            // stacks that have a price are offered.
            Set<String> held = new LinkedHashSet<>();
            for (ItemStack stack : player.getInventory().getStorageContents()) {
                if (stack != null && !stack.getType().isAir() && worth.price(stack).isPresent()) {
                    held.add(worth.reference(stack));
                }
            }
            values.addAll(held);
        } else if (INVENTORY.contains(args[0].toLowerCase(Locale.ROOT))
                || args[0].toLowerCase(Locale.ROOT).equals("blocks")) {
            // A bulk sale takes no amount (see execute), so suggest none — offering
            // one would teach the extra argument the command then rejects.
            return List.of();
        } else {
            // Fixed amount suggestions for the single-item path, each given to SaleQuantity.parse
            // by execute.
            values.addAll(Arrays.asList("1", "16", "64", "-1", "1s"));
        }
        // distinct drops a suggestion that appears twice, such as an item reference equal to a
        // scope word, and the list is capped at 64 entries.
        return values.stream().filter(value -> value.startsWith(prefix)).distinct().limit(64).toList();
    }
}
