/*
 * Static helpers shared by the essentials commands: an inventory-busy check across the kits, mail
 * and economy cheque modules, player and world lookups that tell the sender when they fail,
 * message sending with a fallback when no message manager exists, audit logging, and readable
 * names for materials, enchantments and items.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public final class UtilitySupport
{
    private UtilitySupport() {}

    /**
     * True if any of the three modules is present, enabled and reports the player busy; a null
     * plugin, target or module manager counts as not busy, and missing or disabled modules are
     * ignored.
     */
    public static boolean isInventoryBusy(PluginStart plugin, Player target)
    {
        if (plugin == null || target == null || plugin.getModuleManager() == null) return false;
        return (plugin.getModuleManager().getModule("kits")
                    instanceof KitsModule kits
                && kits.isEnabled() && kits.kits() != null && kits.kits().busy(target))
            || (plugin.getModuleManager().getModule("mail")
                    instanceof MailModule mail
                && mail.isEnabled() && mail.mail() != null && mail.mail().busy(target))
            || (plugin.getModuleManager().getModule("economy")
                    instanceof EconomyModule economy
                && economy.isEnabled() && economy.runtime() != null
                && economy.runtime().cheques() != null
                && economy.runtime().cheques().busy(target));
    }

    /**
     * Returns true when the target is free; otherwise tells the sender and returns false.
     */
    public static boolean guardInventoryNotBusy(PluginStart plugin,
                                                CommandSender sender,
                                                Player target)
    {
        if (!isInventoryBusy(plugin, target)) return true;
        send(plugin, sender, Messages.UTILITY_INVENTORY_BUSY, "{player}", target.getName());
        return false;
    }

    public static @Nullable Player resolveVisibleOnlinePlayer(PluginStart plugin,
                                                               CommandSender sender,
                                                               String rawName)
    {
        // A null or blank name gets the not-found reply, with an empty placeholder when the name
        // is null.
        if (plugin.getServer() == null || rawName == null || rawName.isBlank())
        {
            send(plugin, sender, Messages.PLAYER_NOT_FOUND,
                    "{player}", rawName == null ? "" : rawName);
            return null;
        }
        Player target = plugin.getServer().getPlayer(rawName);
        // A player the sender cannot see gets the same reply as an offline one.
        if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target))
        {
            send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", rawName);
            return null;
        }
        return target;
    }

    /** Null means the selector was rejected and the sender has been told. */
    public static @Nullable List<World> resolveWorlds(PluginStart plugin,
                                                       CommandSender sender,
                                                       @Nullable String selector)
    {
        if (plugin.getServer() == null) return List.of();
        // A selector of "*", after trimming, returns a copy of every world; any other selector is
        // looked up exactly as typed.
        if (selector != null && !selector.isBlank())
        {
            if ("*".equals(selector.trim()))
            {
                var worlds = plugin.getServer().getWorlds();
                return worlds == null ? List.of() : new ArrayList<>(worlds);
            }
            World world = plugin.getServer().getWorld(selector);
            if (world == null)
            {
                send(plugin, sender, Messages.WORLD_NOT_FOUND, "{world}", selector);
                return null;
            }
            return List.of(world);
        }
        // With no selector, a player uses their own world and other senders get the first world
        // the server lists; having no worlds at all is reported as "default" not found.
        if (sender instanceof Player player && player.getWorld() != null)
            return List.of(player.getWorld());
        var worlds = plugin.getServer().getWorlds();
        if (worlds == null || worlds.isEmpty())
        {
            send(plugin, sender, Messages.WORLD_NOT_FOUND, "{world}", "default");
            return null;
        }
        return List.of(worlds.get(0));
    }

    public static void send(PluginStart plugin, CommandSender recipient, Messages message, String... replacements)
    {
        if (plugin != null && plugin.getMessageManager() != null)
        {
            plugin.getMessageManager().send(recipient, message, replacements);
            return;
        }
        // Fallback without a message manager: apply the default prefix and replacements directly.
        String text = message.getDefault().replace("{prefix}", Messages.PREFIX.getDefault());
        // Replacements are read as placeholder and value pairs, and an unpaired last entry is
        // ignored: ("{player}", "Alex") turns "{player}" into "Alex".
        for (int i = 0; i + 1 < replacements.length; i += 2)
            text = text.replace(replacements[i], replacements[i + 1]);
        recipient.sendMessage(MessageManager.colorize(text));
    }

    public static void audit(PluginStart plugin,
                             CommandSender actor,
                             String action,
                             String detail)
    {
        // A null actor is logged as "system".
        if (plugin == null || plugin.logger() == null) return;
        String actorName = actor == null ? "system" : actor.getName();
        plugin.logger().info("[UtilitiesAudit] actor=" + actorName
                + " action=" + action + " " + detail);
    }

    public static String formatMaterialName(Material material)
    {
        return material == null ? "Unknown" : titleCase(material.name());
    }

    public static String titleCase(String name)
    {
        if (name == null || name.isBlank()) return "";
        StringBuilder out = new StringBuilder();
        // Splits on underscores and whitespace and capitalises each part, so "DIAMOND_SWORD"
        // becomes "Diamond Sword".
        for (String part : name.trim().split("[_\\s]+"))
        {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    public static String enchantName(@Nullable NamespacedKey key)
    {
        return key == null ? "Unknown" : titleCase(key.getKey());
    }

    public static String itemName(@Nullable ItemStack item)
    {
        if (item == null) return "Unknown";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName())
        {
            // Color codes are stripped and control characters turned into spaces; a name left
            // empty falls back to the material name.
            String plain = ChatColor.stripColor(meta.getDisplayName())
                    .replaceAll("[\\p{Cntrl}]", " ").trim();
            if (!plain.isEmpty()) return plain;
        }
        return formatMaterialName(item.getType());
    }

    /** Identifies a server item; otherwise returns its vanilla type key. */
    public static String describeItem(PluginStart plugin, @Nullable ItemStack stack)
    {
        // A null stack and an AIR stack are both described as "air".
        if (stack == null || stack.getType() == Material.AIR)
            return "air";
        if (plugin != null && plugin.getItemService() != null)
        {
            Optional<ItemRef> ref = plugin.getItemService().identify(stack);
            // The server item reference is only used when its appearance is not vanilla or it has
            // a behaviour id, giving "<appearance> (minecraft:stone)"; otherwise just the type key
            // is returned.
            if (ref.isPresent()
                    && (!ref.get().appearance().isVanilla() || ref.get().behaviorId().isPresent()))
                return ref.get().appearance().asString()
                        + " (" + stack.getType().getKey() + ")";
        }
        return stack.getType().getKey().toString();
    }

    public static boolean isAir(@Nullable ItemStack stack)
    {
        // Null stacks, AIR stacks and stacks with a count of zero or less all count as empty.
        return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0;
    }
}
