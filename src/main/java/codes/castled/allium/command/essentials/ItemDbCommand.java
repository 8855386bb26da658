/*
 * Reports details of the item in the main hand of the sender or of a named target. It always sends
 * the display name, the namespaced key, and the amount against the stack limit. Further lines
 * appear only when they apply: short names when the items module is loaded and enabled, durability
 * for damageable items, enchantments, and a custom or behavior id from the item service.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;

import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemDbCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public ItemDbCommand(final PluginStart plugin) { this.plugin = plugin; }

    @Override
    public CommandSpec spec() { return CoreCommandSpecs.ITEMDB; }

    @Override
    public void execute(final BukkitCommandContext context) {
        // Only one optional argument, the target player, is allowed.
        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        final Player target = context.resolveSelfOrTarget(0);
        if (target == null) return;
        final ItemStack held = target.getInventory().getItemInMainHand();
        if (UtilitySupport.isAir(held)) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_HOLD_ITEM);
            return;
        }
        final String name = UtilitySupport.formatMaterialName(held.getType());
        // The full namespaced key is sent, such as "minecraft:diamond_sword".
        final String key = held.getType().getKey().toString();
        // {player} is passed in both cases; the self message can simply leave it out.
        UtilitySupport.send(plugin, context.sender(),
            target == context.sender() ? Messages.ITEMDB_SELF : Messages.ITEMDB_OTHER,
            "{item}", name, "{key}", key,
            "{amount}", Integer.toString(held.getAmount()), "{max}", Integer.toString(held.getMaxStackSize()),
            "{player}", target.getName());

        // The module is looked up by the name "items". The type check also covers a null result,
        // so no short-name line appears without an enabled ItemsModule.
        final AbstractModule itemsModule = plugin.getModuleManager().getModule("items");
        if (itemsModule instanceof ItemsModule items && items.isEnabled()) {
            UtilitySupport.send(plugin, context.sender(), Messages.ITEMDB_SHORT_NAMES,
                "{names}", String.join(", ", items.itemShortNames(held.getType())));
        }
        final short maxDurability = held.getType().getMaxDurability();
        final ItemMeta meta = held.getItemMeta();
        // Only materials with durability and a Damageable meta get this line. Remaining is clamped
        // at 0: max 250 with damage 40 gives 210, and damage above the maximum shows 0.
        if (maxDurability > 0 && meta instanceof Damageable damageable) {
            final int used = damageable.getDamage();
            final int remaining = Math.max(0, maxDurability - used);
            UtilitySupport.send(plugin, context.sender(), Messages.ITEMDB_DURABILITY,
                "{remaining}", Integer.toString(remaining), "{max}", Short.toString(maxDurability),
                "{damage}", Integer.toString(used));
        }
        // Enchanted books keep their enchantments as stored enchants, so those are read instead of
        // applied ones. A null meta yields an empty map.
        final Map<Enchantment, Integer> enchants = meta instanceof EnchantmentStorageMeta stored ? stored.getStoredEnchants() : meta == null ? Map.of() : meta.getEnchants();
        if (!enchants.isEmpty()) {
            final StringJoiner joiner = new StringJoiner(", ");
            for (final Map.Entry<Enchantment, Integer> entry : enchants.entrySet())
                joiner.add(entry.getKey().getKey().getKey() + ":" + entry.getValue());
            UtilitySupport.send(plugin, context.sender(), Messages.ITEMDB_ENCHANTS, "{enchantments}", joiner.toString());
        }
        // The item service can be absent, and then the id lines are skipped.
        if (plugin.getItemService() != null) {
            final Optional<ItemRef> identified = plugin.getItemService().identify(held);
            if (identified.isPresent()) {
                final ItemRef ref = identified.get();
                // Only show custom or behavior-linked items.
                if (!ref.appearance().isVanilla() || ref.behaviorId().isPresent())
                    UtilitySupport.send(plugin, context.sender(),
                        ref.behaviorId().isPresent() ? Messages.ITEMDB_BEHAVIOR : Messages.ITEMDB_ID,
                        "{id}", ref.appearance().asString(), "{behavior}", ref.behaviorId().orElse(""));
            }
        }
    }
}
