// Stand-in for Nexo (com.nexomc.nexo.api.NexoItems): the registered Nexo items by id; loading is true while Nexo (re)loads them (Allium reads it by reflection).
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class NexoItems {

    private static volatile boolean loading;
    private static volatile Map<String, ItemBuilder> items = Map.of();

    private NexoItems() {
    }

    public static Set<String> itemNames() {
        return items.keySet();
    }

    public static ItemBuilder itemFromId(String id) {
        return id == null ? null : items.get(id);
    }

    /** The Nexo id a stack carries, or null. */
    public static String idFromItem(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        String id = stack.getItemMeta().getPersistentDataContainer().get(ItemBuilder.ID_TAG, PersistentDataType.STRING);
        return id != null && items.containsKey(id) ? id : null;
    }

    /** Replaces the registry at the end of a load. */
    public static void load(Map<String, ItemBuilder> loaded) {
        items = Map.copyOf(new LinkedHashMap<>(loaded));
    }

    public static void setLoading(boolean value) {
        loading = value;
    }
}
