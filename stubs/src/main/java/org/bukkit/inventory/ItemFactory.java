// Stand-in for the Paper API (org.bukkit.inventory.ItemFactory): makes stacks from item text; implemented by standin.StandinItemFactory.
package org.bukkit.inventory;

public interface ItemFactory {
    /** "material" or "material[components]" / "material{nbt}"; unknown materials throw IllegalArgumentException. */
    ItemStack createItemStack(String input);
}
