// Stand-in for the Paper API (org.bukkit.enchantments.Enchantment): an enchantment, looked up by key; the server's set is standin.StandinEnchantment.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import standin.StandinEnchantment;

public abstract class Enchantment implements Keyed {

    public abstract int getMaxLevel();

    public abstract boolean canEnchantItem(ItemStack item);

    public abstract boolean conflictsWith(Enchantment other);

    /** The legacy upper-case name; here the key's path upper-cased. */
    @Deprecated
    public String getName() {
        return getKey().getKey().toUpperCase(Locale.ROOT);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : StandinEnchantment.byKey(key);
    }

    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null) {
            return null;
        }
        for (Enchantment enchantment : StandinEnchantment.all()) {
            if (enchantment.getName().equalsIgnoreCase(name)) {
                return enchantment;
            }
        }
        return null;
    }

    @Deprecated
    public static Enchantment[] values() {
        return StandinEnchantment.all().toArray(new Enchantment[0]);
    }
}
