// Stand-in for CraftEngine (net.momirealms.craftengine.bukkit.item.BukkitItemDefinition): a registered custom item, built as a stack tagged with its id.
package net.momirealms.craftengine.bukkit.item;

import java.util.Optional;
import net.momirealms.craftengine.core.item.updater.ItemUpdateConfig;
import net.momirealms.craftengine.core.util.Key;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class BukkitItemDefinition {

    /** Where a built stack keeps its CraftEngine id. */
    public static final NamespacedKey ID_TAG = new NamespacedKey("craftengine", "id");

    private final Key id;
    private final ItemStack template;
    private final ItemUpdateConfig updater;

    public BukkitItemDefinition(Key id, ItemStack template, ItemUpdateConfig updater) {
        this.id = id;
        this.template = template.clone();
        this.updater = updater;
    }

    public Key id() {
        return id;
    }

    public ItemStack buildBukkitItem() {
        ItemStack stack = template.clone();
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(ID_TAG, PersistentDataType.STRING, id.asString());
        stack.setItemMeta(meta);
        return stack;
    }

    public Optional<ItemUpdateConfig> updater() {
        return Optional.ofNullable(updater);
    }
}
