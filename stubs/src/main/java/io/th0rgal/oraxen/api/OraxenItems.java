// Stand-in for Oraxen (io.th0rgal.oraxen.api.OraxenItems): the registered Oraxen items by id, published as one snapshot (Allium checks the snapshot's shape by reflection).
package io.th0rgal.oraxen.api;

import io.th0rgal.oraxen.items.ItemBuilder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class OraxenItems {

    /** Empty immutable maps until Oraxen has loaded its items. */
    private static volatile RegistrySnapshot registry = new RegistrySnapshot(Map.of(), Map.of(), Set.of());

    private OraxenItems() {
    }

    public static Set<String> getNames() {
        return registry.itemById().keySet();
    }

    public static ItemBuilder getItemById(String id) {
        return id == null ? null : registry.itemById().get(id);
    }

    /** The Oraxen id a stack carries, or null. */
    public static String getIdByItem(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        String id = stack.getItemMeta().getPersistentDataContainer().get(ItemBuilder.ID_TAG, PersistentDataType.STRING);
        return id != null && registry.itemById().containsKey(id) ? id : null;
    }

    /** Publishes a loaded registry. */
    public static void load(Map<String, ItemBuilder> items) {
        Map<String, ItemBuilder> byId = new LinkedHashMap<>(items);
        registry = new RegistrySnapshot(new LinkedHashMap<>(byId), byId, new LinkedHashSet<>(byId.values()));
    }

    public static void unload() {
        registry = new RegistrySnapshot(Map.of(), Map.of(), Set.of());
    }

    /** map: the items as loaded; itemById: id to item; items: every item. */
    private record RegistrySnapshot(Map<String, ItemBuilder> map, Map<String, ItemBuilder> itemById, Set<ItemBuilder> items) {
    }
}
