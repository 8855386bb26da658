// Stand-in for Nexo (com.nexomc.nexo.items.ItemBuilder): a registered Nexo item, built as a stack tagged with its id.
package com.nexomc.nexo.items;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemBuilder {

    /** Where a built stack keeps its Nexo id. */
    public static final NamespacedKey ID_TAG = new NamespacedKey("nexo", "id");

    private final String id;
    private final ItemStack template;

    public ItemBuilder(String id, ItemStack template) {
        this.id = id;
        this.template = template.clone();
    }

    public ItemStack build() {
        ItemStack stack = template.clone();
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(ID_TAG, PersistentDataType.STRING, id);
        stack.setItemMeta(meta);
        return stack;
    }
}
