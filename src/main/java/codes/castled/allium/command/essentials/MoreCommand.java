/*
 * Handles the /more command, which sets the amount of the item stack a player holds in their main
 * hand. execute first works out a requested amount (or none) and a target player from up to two
 * arguments. It then checks that the target's inventory is not busy and that the target holds an
 * item. Next it checks the requested amount, or the item's max stack size when no amount is given,
 * against that maximum. Finally it writes the stack back and reports to the sender, and to the
 * target and the audit log when they are a different player.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /more [amount] [target]}: sets the held stack's amount, to its max stack size unless an
 * explicit amount is given.
 */
public final class MoreCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public MoreCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MORE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // Three or more arguments match no accepted form, so the self usage is sent and nothing
        // changes.
        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        Integer requestedAmount = null;
        Player target;
        // A bare /more targets the sender, so only a player may use it; any other sender gets the
        // console usage.
        if (args.length == 0) {
            if (!(context.sender() instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
        } else if (args.length == 1) {
            // A single argument is read as an amount if it parses as an integer, and as a player
            // name otherwise. So "/more 32" sets the sender's own stack to 32, and "/more Steve"
            // fills Steve's stack to its maximum.
            Integer parsed = tryParseInt(args[0]);
            if (parsed != null) {
                // The range check comes before the sender-type check, so a console sending "0"
                // gets the number error rather than the usage.
                if (parsed < 1) {
                    UtilitySupport.send(plugin, context.sender(), Messages.NUMBER_INVALID, "{input}", args[0]);
                    return;
                }
                if (!(context.sender() instanceof Player self)) {
                    context.sendInvalidArgs(spec().consoleUsage());
                    return;
                }
                requestedAmount = parsed;
                target = self;
            } else {
                target = context.resolveSelfOrTarget(0);
                if (target == null) {
                    return;
                }
            }
        } else {
            // With two arguments the first must be a positive integer and the second names the
            // target. A value beyond int range fails parsing and gets the number error here, while
            // as a lone argument it would be tried as a player name.
            Integer parsed = tryParseInt(args[0]);
            if (parsed == null || parsed < 1) {
                UtilitySupport.send(plugin, context.sender(), Messages.NUMBER_INVALID, "{input}", args[0]);
                return;
            }
            requestedAmount = parsed;
            // A null result ends the command without any further message from this method.
            target = context.resolveSelfOrTarget(1);
            if (target == null) {
                return;
            }
        }

        // The guard runs before the held item is read, so a refused target is never modified.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) {
            return;
        }
        ItemStack held = target.getInventory().getItemInMainHand();
        if (UtilitySupport.isAir(held)) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_HOLD_ITEM);
            return;
        }
        // Clamping to at least 1 keeps the later comparisons meaningful even if the item reports a
        // zero or negative maximum.
        int maxStack = Math.max(1, held.getMaxStackSize());
        // Non-stackable items report maxStack == 1; without an explicit amount there is nothing to fill.
        if (requestedAmount == null && maxStack <= 1) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_MORE_CANNOT_STACK, "{max}", Integer.toString(maxStack));
            return;
        }
        // Without an amount the stack is filled to its maximum; for example, ender pearls with a
        // maximum of 16 become 16. An explicit "/more 64" on the same pearls gives 64 > 16, so the
        // cannot-stack message is sent with {max}=16.
        int targetAmount = requestedAmount == null ? maxStack : requestedAmount;
        if (targetAmount > maxStack) {
            // Refuse to stack beyond the item's max stack size.
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_MORE_CANNOT_STACK, "{max}", Integer.toString(maxStack));
            return;
        }
        // The amount is changed on the fetched stack, then the stack is written back into the main
        // hand, so the result does not depend on whether the fetched reference is live.
        held.setAmount(targetAmount);
        target.getInventory().setItemInMainHand(held);
        // Reference equality decides self versus other. Only the other-player path sends two
        // messages and writes an audit entry that includes the item description.
        if (target == context.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_MORE_SELF, "{amount}", Integer.toString(targetAmount));
        } else {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_MORE_OTHER,
                    "{player}", target.getName(), "{amount}", Integer.toString(targetAmount));
            UtilitySupport.send(plugin, target, Messages.UTILITY_MORE_SELF, "{amount}", Integer.toString(targetAmount));
            UtilitySupport.audit(plugin, context.sender(), "more",
                    "target=" + target.getName() + " amount=" + targetAmount
                            + " item=" + UtilitySupport.describeItem(plugin, held));
        }
    }

    /**
     * Surrounding spaces are trimmed before parsing. Any non-numeric or out-of-range text yields
     * null instead of an exception, and callers treat null as "not a number".
     */
    private static Integer tryParseInt(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
