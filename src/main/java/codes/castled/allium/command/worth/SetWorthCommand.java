/*
 * Sets or clears the stored worth of a material. execute resolves the material from the player's
 * held item (for "hand" or a lone argument) or from WorthService.material, then parses the last
 * argument as a price after stripping commas and dollar signs. Prices above
 * WorthSettings.MAX_PRICE are refused; a negative price becomes null and any other is rounded to
 * two decimals, and the result goes to worth.setWorth. Logging and the confirmation run only after
 * setWorth returns without an exception. complete suggests item ids and "hand" first, then the
 * material's current price and -1.
 */
package codes.castled.allium.command.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.economy.Money;
import codes.castled.allium.message.Messages;
import codes.castled.allium.worth.WorthService;
import codes.castled.allium.worth.WorthSettings;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /setworth <item|hand> <price|-1>} — writes {@code worth.yml}; a negative price makes the item unsellable. */
public final class SetWorthCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final WorthService worth;

    public SetWorthCommand(PluginStart plugin, WorthService worth) {
        this.plugin = plugin;
        this.worth = worth;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SETWORTH;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length == 0 || args.length > 2) {
            // Players and consoles are shown different usage lines.
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        Material material;
        // The item may be omitted only by a player, who means the one in their hand;
        // a console has no hand.
        if (args.length == 1 || args[0].equalsIgnoreCase("hand")) {
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held == null || held.getType().isAir()) {
                plugin.getMessageManager().send(sender, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            // Only the material is kept, because setWorth takes a material; the held stack's other
            // data is not used.
            material = held.getType();
        } else {
            material = worth.material(args[0]);
            if (material == null) {
                plugin.getMessageManager().send(sender, Messages.WORTH_UNKNOWN_ITEM, "{item}", args[0]);
                return;
            }
        }

        BigDecimal price;
        try {
            // For example "$1,250.5" becomes "1250.5"; BigDecimal also accepts forms such as
            // "1e3", and anything it cannot parse is an invalid price.
            price = new BigDecimal(args[args.length - 1].replace(",", "").replace("$", "").trim());
        } catch (NumberFormatException notANumber) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_PRICE);
            return;
        }
        // Prices above the cap are rejected rather than clamped.
        if (price.compareTo(WorthSettings.MAX_PRICE) > 0) {
            plugin.getMessageManager().send(sender, Messages.WORTH_INVALID_PRICE);
            return;
        }
        // Any negative value maps to null (unsellable) while zero stays as 0.00; HALF_UP rounds
        // 1250.505 to 1250.51.
        BigDecimal set = price.signum() < 0 ? null : price.setScale(2, RoundingMode.HALF_UP);

        // The display name is taken before saving so every message below uses the same name.
        String name = WorthService.name(new ItemStack(material));
        try {
            worth.setWorth(material, set);
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException notDurable) {
            // A failed save is reported instead of a success message.
            plugin.logger().warning("Could not save worth.yml for /setworth " + material
                    + ": " + notDurable.getMessage());
            plugin.getMessageManager().send(sender, Messages.WORTH_SAVE_FAILED,
                    "{reason}", String.valueOf(notDurable.getMessage()));
            return;
        }
        // Log who changed which price.
        plugin.logger().info("Worth of " + material.name().toLowerCase(Locale.ROOT) + " set to "
                + (set == null ? "unsellable" : set.toPlainString()) + " by " + sender.getName() + ".");

        if (set == null) {
            plugin.getMessageManager().send(sender, Messages.WORTH_REMOVED, "{item}", name);
        } else {
            plugin.getMessageManager().send(sender, Messages.WORTH_SET,
                    "{item}", name, "{price}", worth.format(Money.exact(set)));
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Completion is withheld from senders lacking allium.setworth and beyond two arguments.
        if (args.length == 0 || args.length > 2 || !sender.hasPermission("allium.setworth")) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            // The hand is offered only to a player; a console has none.
            if (sender instanceof Player && "hand".startsWith(prefix)) {
                values.add("hand");
            }
            // WorthCommand.items returns nothing for an empty prefix, so item ids appear only once
            // the sender starts typing.
            values.addAll(WorthCommand.items(plugin, prefix));
        } else {
            // For a player's "hand" this is the held type, which may be air; otherwise the
            // resolved id, or null when the id is unknown.
            Material target = args[0].equalsIgnoreCase("hand") && sender instanceof Player player
                    ? player.getInventory().getItemInMainHand().getType()
                    : worth.material(args[0]);
            // Offer the current price.
            if (target != null) {
                worth.price(target).ifPresent(current -> values.add(current.toPlainString()));
            }
            values.add("-1"); // the unsellable sentinel
            // Only the second-argument list is filtered here; the first-argument entries are
            // already matched against the prefix.
            values.removeIf(value -> !value.startsWith(prefix));
        }
        return values.stream().distinct().limit(64).toList();
    }
}
