/*
 * Enchantment tab completion: filters a registry by prefix, item fit and conflicts with
 * enchantments already chosen, and returns sorted names.
 */
package codes.castled.allium.item.library;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/** Shared tab completion for enchantment names. */
public final class EnchantCompletions {

    private EnchantCompletions() {}

    public static List<String> names(
            final ItemStack item,
            final String prefix,
            final Collection<Enchantment> existing
    ) {
        return names(Registry.ENCHANTMENT, item, prefix, existing);
    }

    public static List<String> names(
            final Iterable<Enchantment> registry,
            final ItemStack item,
            final String prefix,
            final Collection<Enchantment> existing
    ) {
        final TreeSet<String> out = new TreeSet<>();
        for (final Enchantment enchant : registry) {
            // Enchantments in the minecraft namespace show their bare key, others their full
            // namespaced key.
            final String key = enchant.getKey().getNamespace().equals("minecraft")
                    ? enchant.getKey().getKey() : enchant.getKey().toString();
            // The prefix may match either form, case-sensitively: "minecraft:sh" misses
            // "sharpness" but matches "minecraft:sharpness".
            if (!key.startsWith(prefix) && !enchant.getKey().toString().startsWith(prefix)) continue;
            // A null item or an enchanted book skips the fit check, so books list every
            // enchantment.
            if (item != null && item.getType() != Material.ENCHANTED_BOOK && !enchant.canEnchantItem(item)) continue;
            if (existing.stream().anyMatch(other -> other.equals(enchant)
                    || other.conflictsWith(enchant) || enchant.conflictsWith(other))) continue;
            // A prefix starting with minecraft: gets full keys back, so the completion extends
            // what was typed. The TreeSet sorts and drops duplicates, and at most 128 names are
            // returned.
            out.add(prefix.startsWith("minecraft:") ? enchant.getKey().toString() : key);
        }
        return out.stream().limit(128).toList();
    }
}
