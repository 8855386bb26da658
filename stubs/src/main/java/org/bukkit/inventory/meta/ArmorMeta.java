// Stand-in for the Paper API (org.bukkit.inventory.meta.ArmorMeta): an armour piece's trim.
package org.bukkit.inventory.meta;

public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();
}
