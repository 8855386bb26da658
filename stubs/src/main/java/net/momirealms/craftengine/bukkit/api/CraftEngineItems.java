// Stand-in for CraftEngine (net.momirealms.craftengine.bukkit.api.CraftEngineItems): the registered custom items by id.
package net.momirealms.craftengine.bukkit.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class CraftEngineItems {

    private static final Map<Key, BukkitItemDefinition> ITEMS = Collections.synchronizedMap(new LinkedHashMap<>());

    private CraftEngineItems() {
    }

    public static Map<Key, BukkitItemDefinition> loadedItems() {
        synchronized (ITEMS) {
            return Map.copyOf(ITEMS);
        }
    }

    public static BukkitItemDefinition byId(Key id) {
        return ITEMS.get(id);
    }

    /** The id a CraftEngine stack carries, or null for any other stack. */
    public static Key getCustomItemId(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        String id = stack.getItemMeta().getPersistentDataContainer().get(BukkitItemDefinition.ID_TAG, PersistentDataType.STRING);
        return id == null ? null : Key.of(id);
    }

    public static void register(BukkitItemDefinition definition) {
        ITEMS.put(definition.id(), definition);
    }

    public static void clear() {
        ITEMS.clear();
    }
}
