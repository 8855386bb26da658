/*
 * Adds, changes or removes one enchantment on the main-hand item of the sender or another visible
 * player. execute parses arguments with EnchantArgParser, using the enchantment lookup and player
 * visibility as token tests. It then resolves the target and checks permissions and inventory
 * state. For level 0 it removes the enchantment; otherwise it hands the meta to
 * EnchantmentAdapter.apply and writes it back. Changes made on other players, and unsafe
 * applications, are written to the audit log.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.EnchantArgParser;
import codes.castled.allium.item.library.EnchantFeedback;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Optional;
import java.util.function.Function;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Applies/removes an enchantment on the item a player is <em>holding</em>, writing the ItemMeta through
 * {@link EnchantmentAdapter}. Setting level 0 removes the enchant.
 */
public final class EnchantCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    /**
     * Maps a token to an enchantment. It is used both while parsing and again to resolve the
     * parsed token.
     */
    private final Function<String, Optional<Enchantment>> enchantFinder;

    public EnchantCommand(PluginStart plugin) {
        this(plugin, EnchantmentAdapter::find);
    }

    /**
     * Lets another lookup replace EnchantmentAdapter::find; the public constructor uses the
     * default.
     */
    EnchantCommand(PluginStart plugin, Function<String, Optional<Enchantment>> enchantFinder) {
        this.plugin = plugin;
        this.enchantFinder = enchantFinder;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ENCHANT;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        Optional<EnchantArgParser.ParsedEnchant> parsedOpt = EnchantArgParser.parse(
                args,
                tok -> enchantFinder.apply(tok).isPresent(),
                tok -> plugin.getServer() != null && isVisiblePlayer(context, tok));
        if (parsedOpt.isEmpty()) {
            // Usage text follows the sender type: players get the self form, and the console gets
            // the console form.
            context.sendInvalidArgs(context.sender() instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        EnchantArgParser.ParsedEnchant parsed = parsedOpt.get();
        Player target;
        if (parsed.targetName() != null) {
            // Any named target needs allium.enchant.others.
            if (!context.sender().hasPermission("allium.enchant.others")) {
                UtilitySupport.send(plugin, context.sender(), Messages.NO_PERMISSION, "{cmd}", "enchant for others");
                return;
            }
            // A null result ends the command; this method sends nothing further.
            target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, context.sender(), parsed.targetName());
            if (target == null) return;
        } else if (context.sender() instanceof Player self) {
            target = self;
        } else {
            // The console must name a target.
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }

        Optional<Enchantment> enchantmentOpt = enchantFinder.apply(parsed.enchantmentToken());
        if (enchantmentOpt.isEmpty()) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_UNKNOWN, "{enchant}", parsed.enchantmentToken());
            return;
        }
        Enchantment enchantment = enchantmentOpt.get();
        // Stops when the target's inventory is busy.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) return;
        ItemStack held = target.getInventory().getItemInMainHand();
        // An item whose getItemMeta is null is treated like an empty hand.
        if (UtilitySupport.isAir(held) || held.getItemMeta() == null) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_HOLD_ITEM);
            return;
        }

        ItemMeta meta = held.getItemMeta();
        String enchantName = UtilitySupport.enchantName(enchantment.getKey());
        String itemName = UtilitySupport.itemName(held);
        if (parsed.level() == 0) {
            // Enchanted books keep their enchantments in EnchantmentStorageMeta, so for them the
            // enchantment is removed from storage instead of from the item's own enchantments.
            if (meta instanceof EnchantmentStorageMeta storage) storage.removeStoredEnchant(enchantment);
            else meta.removeEnchant(enchantment);
            // getItemMeta returns a copy, so the meta must be set back for the removal to take
            // effect.
            held.setItemMeta(meta);
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_REMOVED,
                    "{enchant}", enchantName, "{player}", target.getName(), "{item}", itemName);
            if (target != context.sender()) UtilitySupport.audit(plugin, context.sender(), "enchant_remove", "target=" + target.getName() + " enchant=" + enchantName + " item=" + itemName);
            return;
        }

        // Unsafe levels need both the config flag, which is off by default, and the permission.
        boolean unsafe = plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
                && context.sender().hasPermission("allium.enchant.unsafe");
        try {
            // The level is passed as text. A non-null return is a notice for the sender, while an
            // ItemBuildException aborts before the meta is written.
            String notice = EnchantmentAdapter.apply(held, meta, enchantment, String.valueOf(parsed.level()), unsafe);
            if (notice != null) EnchantFeedback.send(plugin, context.sender(), notice);
        } catch (ItemBuildException invalid) {
            // If EnchantFeedback does not send the exception message, the unknown-enchantment
            // message is sent instead.
            if (!EnchantFeedback.send(plugin, context.sender(), invalid.getMessage())) {
                UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_UNKNOWN, "{enchant}", parsed.enchantmentToken());
            }
            return;
        }
        // The reported level is computed here. With unsafe off, level 10 of an enchantment whose
        // maximum is 5 is shown as 5.
        int applied = unsafe ? parsed.level() : Math.min(parsed.level(), enchantment.getMaxLevel());
        held.setItemMeta(meta);
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_APPLIED,
                "{enchant}", enchantName, "{level}", Integer.toString(applied), "{player}", target.getName(), "{item}", itemName);
        // The audit records the requested level, not the capped one.
        if (unsafe || target != context.sender()) UtilitySupport.audit(plugin, context.sender(), "enchant", "target=" + target.getName() + " enchant=" + enchantName + " level=" + parsed.level() + " unsafe=" + unsafe + " item=" + itemName);
    }

    /**
     * Looks up an online player by the token and checks that the sender may see them.
     */
    private boolean isVisiblePlayer(BukkitCommandContext context, String token) {
        Player candidate = plugin.getServer().getPlayer(token);
        return candidate != null && PlayerNameVisibility.canSeeTarget(context.sender(), candidate);
    }
}
