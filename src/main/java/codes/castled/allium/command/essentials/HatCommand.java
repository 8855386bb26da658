/*
 * Lets a player wear the item in their main hand as a helmet. Console senders and any arguments
 * are turned away, and so is a busy inventory or an empty hand. Otherwise the hand item and the
 * old helmet trade places, and the player is told which item was equipped.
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
import org.bukkit.inventory.PlayerInventory;

public final class HatCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public HatCommand(final PluginStart plugin) { this.plugin = plugin; }

    @Override
    public CommandSpec spec() { return CoreCommandSpecs.HAT; }

    @Override
    public void execute(final BukkitCommandContext context) {
        // The sender must be a player, because only a player has a helmet slot and a main hand to
        // swap.
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        if (context.args().length != 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // The same player is passed as both actor and inventory owner; when the guard fails, the
        // command stops without touching any slot.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, player, player)) return;

        final PlayerInventory inventory = player.getInventory();
        final ItemStack hand = inventory.getItemInMainHand();
        if (UtilitySupport.isAir(hand)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM);
            return;
        }
        final ItemStack currentHelmet = inventory.getHelmet();
        // Both stacks are cloned before either slot is written, so the helmet and the hand never
        // hold the same object. An air helmet becomes null, which empties the hand instead of
        // putting air back into it.
        final ItemStack newHelmet = hand.clone();
        final ItemStack swappedToHand = UtilitySupport.isAir(currentHelmet) ? null : currentHelmet.clone();
        inventory.setHelmet(newHelmet);
        inventory.setItemInMainHand(swappedToHand);
        // The name comes from the new helmet, which is a copy of the item that was in the hand.
        UtilitySupport.send(plugin, player, Messages.UTILITY_HAT_EQUIPPED,
            "{item}", UtilitySupport.itemName(newHelmet));
    }
}
