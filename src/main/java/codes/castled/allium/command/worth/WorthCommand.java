/*
 * Quotes prices without selling anything. Bulk scopes build a SalePlan through SellService.plan
 * and report its total and item description. The single-item path takes the held stack or a named
 * item, reports a sale refusal for a held item, applies any amount, looks up the base price,
 * applies a player's multiplier, rounds to two decimals and multiplies by the amount with overflow
 * checks. A bare command prices the held item. The static items helper also feeds
 * SetWorthCommand's completion.
 */
package codes.castled.allium.command.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.economy.Money;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.worth.SalePlan;
import codes.castled.allium.worth.SaleQuantity;
import codes.castled.allium.worth.SellService;
import codes.castled.allium.worth.WorthService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /worth [hand|inventory|blocks|itemId] [amount]} — prices an item, or everything that sells. */
public final class WorthCommand implements SpecCommandHandler {

    /**
     * Same inventory aliases as SellCommand, so both commands accept the same scope words.
     */
    private static final Set<String> INVENTORY = Set.of("inventory", "invent", "all");

    private final PluginStart plugin;
    private final WorthService worth;
    private final SellService sell;

    public WorthCommand(PluginStart plugin, WorthService worth, SellService sell) {
        this.plugin = plugin;
        this.worth = worth;
        this.sell = sell;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.WORTH;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        // No argument means "hand", so a console running the bare command receives the console
        // usage.
        String what = args.length == 0 ? "hand" : args[0].toLowerCase(Locale.ROOT);
        boolean blocks = what.equals("blocks");
        // self marks scopes that need a player; the Player casts below depend on this check.
        boolean self = what.equals("hand") || blocks || INVENTORY.contains(what);
        if (self && !(sender instanceof Player)) {
            // A console has no hand or inventory.
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }

        if (blocks || INVENTORY.contains(what)) {
            Player player = (Player) sender;
            SalePlan plan = sell.plan(player, blocks ? SalePlan.Scope.BLOCKS : SalePlan.Scope.INVENTORY,
                    null, SaleQuantity.ALL);
            // A null plan sends nothing from this method.
            if (plan != null) {
                plugin.getMessageManager().send(player,
                        blocks ? Messages.WORTH_BLOCKS : Messages.WORTH_INVENTORY,
                        "{total}", worth.format(plan.total()),
                        "{items}", SellService.describe(plan));
            }
            return;
        }

        SaleQuantity quantity;
        try {
            quantity = SaleQuantity.parse(args.length > 1 ? args[1] : null);
        } catch (IllegalArgumentException badQuantity) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_AMOUNT);
            return;
        }

        ItemStack priced;
        int amount;
        if (what.equals("hand")) {
            ItemStack held = ((Player) sender).getInventory().getItemInMainHand();
            if (held == null || held.getType().isAir()) {
                plugin.getMessageManager().send(sender, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            priced = held.clone();
            // The held quote defaults to the whole stack's size, while a named item defaults to
            // one.
            amount = held.getAmount();
            // A held item that a sale would refuse is reported with that refusal.
            SalePlan.Refusal refusal = worth.refusal(priced);
            if (refusal != null) {
                sell.sendRefusal((Player) sender, priced, refusal);
                return;
            }
        } else {
            priced = worth.item(args[0]);
            if (priced == null) {
                plugin.getMessageManager().send(sender, Messages.WORTH_UNKNOWN_ITEM, "{item}", args[0]);
                return;
            }
            amount = 1;
        }
        // A positive count replaces the default; in stacks it is multiplied by the item's max
        // stack size, e.g. count 2 for an item that stacks to 16 gives 32. A count of zero or
        // below keeps the default.
        if (quantity.count() > 0) {
            amount = quantity.stacks() ? quantity.count() * priced.getMaxStackSize() : quantity.count();
        }

        String item = WorthService.name(priced);
        BigDecimal base = worth.price(priced).orElse(null);
        if (base == null) {
            plugin.getMessageManager().send(sender, Messages.WORTH_NOT_SELLABLE, "{item}", item);
            return;
        }
        // A player's quote includes their price multiplier.
        BigDecimal multiplier = sender instanceof Player player ? worth.multiplier(player) : BigDecimal.ONE;
        // Consoles quote at the base price; e.g. base 0.333 with multiplier 1.5 gives 0.4995,
        // rounded HALF_UP to 0.50.
        Money each = Money.exact(base.multiply(multiplier).setScale(2, RoundingMode.HALF_UP));

        // A rounded price below one minor unit, such as 0.00, is reported as worthless instead of
        // quoted.
        if (each.minor() < 1L) {
            plugin.getMessageManager().send(sender, Messages.WORTH_WORTHLESS, "{item}", item);
            return;
        }
        if (amount == 1) {
            plugin.getMessageManager().send(sender, Messages.WORTH_EACH, "{item}", item, "{each}", worth.format(each));
            return;
        }
        // A total that overflows or is not a valid amount is reported as an invalid amount.
        Money total;
        try {
            // multiplyExact throws ArithmeticException when the long product overflows; an
            // IllegalArgumentException from the Money constructor is caught the same way.
            total = new Money(Math.multiplyExact(each.minor(), (long) amount));
        } catch (ArithmeticException | IllegalArgumentException overflow) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_AMOUNT);
            return;
        }
        plugin.getMessageManager().send(sender, Messages.WORTH_AMOUNT,
                "{amount}", Integer.toString(amount), "{item}", item,
                "{total}", worth.format(total), "{each}", worth.format(each));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 2) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            // The inventory and blocks scopes take no amount, so none is offered.
            String what = args[0].toLowerCase(Locale.ROOT);
            if (INVENTORY.contains(what) || what.equals("blocks")) {
                return List.of();
            }
            // Fixed amount suggestions; SellCommand also offers "-1", which this list omits.
            return List.of("1", "16", "64", "1s").stream().filter(value -> value.startsWith(prefix)).toList();
        }
        List<String> values = new ArrayList<>();
        // Scope words are offered only to players; "invent" and "all" are accepted by execute but
        // not suggested here.
        if (sender instanceof Player) {
            values.addAll(List.of("hand", "inventory", "blocks"));
        }
        values.removeIf(value -> !value.startsWith(prefix));
        // Item ids are added after the removeIf because items already matches them against the
        // prefix.
        values.addAll(items(plugin, prefix));
        return values.stream().distinct().limit(64).toList();
    }

    /**
     * The item ids the items module completes for the prefix, without ids containing
     * {@code ;} or {@code ,}; empty when the prefix is empty or the module is not enabled.
     */
    public static List<String> items(PluginStart plugin, String prefix) {
        // An empty prefix yields no ids, so the first argument lists only the scope words until
        // typing begins.
        if (prefix.isEmpty()) {
            return List.of();
        }
        // The module is looked up by the name "items"; a missing module, one of another type or a
        // disabled one gives an empty list.
        return plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()
                ? items.complete(prefix).stream()
                        .filter(name -> !name.contains(";") && !name.contains(","))
                        .toList()
                : List.of();
    }
}
