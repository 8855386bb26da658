// Stand-in server part (not Paper API): the server's enchantments (the vanilla set), each with its key, maximum level, item class and exclusive group.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public final class StandinEnchantment extends Enchantment {
    private static final Map<NamespacedKey, StandinEnchantment> BY_KEY = new LinkedHashMap<>();

    static {
        add("protection", 4, "armor", "protection");
        add("fire_protection", 4, "armor", "protection");
        add("blast_protection", 4, "armor", "protection");
        add("projectile_protection", 4, "armor", "protection");
        add("feather_falling", 4, "feet", null);
        add("respiration", 3, "head", null);
        add("aqua_affinity", 1, "head", null);
        add("thorns", 3, "armor", null);
        add("depth_strider", 3, "feet", "boots");
        add("frost_walker", 2, "feet", "boots");
        add("soul_speed", 3, "feet", null);
        add("swift_sneak", 3, "legs", null);
        add("binding_curse", 1, "wearable", null);
        add("sharpness", 5, "melee", "damage");
        add("smite", 5, "melee", "damage");
        add("bane_of_arthropods", 5, "melee", "damage");
        add("knockback", 2, "sword", null);
        add("fire_aspect", 2, "sword", null);
        add("looting", 3, "sword", null);
        add("sweeping_edge", 3, "sword", null);
        add("efficiency", 5, "efficiency", null);
        add("silk_touch", 1, "mining", "mining");
        add("fortune", 3, "mining", "mining");
        add("unbreaking", 3, "durability", null);
        add("mending", 1, "durability", "bow");
        add("vanishing_curse", 1, "vanishable", null);
        add("power", 5, "bow", null);
        add("punch", 2, "bow", null);
        add("flame", 1, "bow", null);
        add("infinity", 1, "bow", "bow");
        add("luck_of_the_sea", 3, "fishing", null);
        add("lure", 3, "fishing", null);
        // Loyalty and channeling share the riptide group here, so each conflicts with the other;
        // in the game only riptide excludes them, and loyalty and channeling can be on one
        // trident.
        add("loyalty", 3, "trident", "riptide");
        add("impaling", 5, "trident", null);
        add("riptide", 3, "trident", "riptide");
        add("channeling", 1, "trident", "riptide");
        add("multishot", 1, "crossbow", "crossbow");
        add("quick_charge", 3, "crossbow", null);
        add("piercing", 4, "crossbow", "crossbow");
        add("density", 5, "mace", "mace");
        add("breach", 4, "mace", "mace");
        add("wind_burst", 3, "mace", null);
    }

    private static void add(String key, int maxLevel, String target, String group) {
        NamespacedKey namespaced = NamespacedKey.minecraft(key);
        BY_KEY.put(namespaced, new StandinEnchantment(namespaced, maxLevel, target, group));
    }

    /** Every enchantment of the server, in a fixed order. */
    public static List<Enchantment> all() {
        return Collections.unmodifiableList(new ArrayList<>(BY_KEY.values()));
    }

    public static Enchantment byKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    private final NamespacedKey key;
    private final int maxLevel;
    private final String target;
    private final String group;

    private StandinEnchantment(NamespacedKey key, int maxLevel, String target, String group) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.target = target;
        this.group = group;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return item != null && StandinItemKinds.inTarget(item.getType(), target);
    }

    @Override
    public boolean conflictsWith(Enchantment other) {
        if (other == this) {
            return false;
        }
        // The mending/infinity pair is the one exclusive group that spans two item classes.
        return group != null && other instanceof StandinEnchantment o && group.equals(o.group);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
