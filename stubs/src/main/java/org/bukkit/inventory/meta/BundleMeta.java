// Stand-in for the Paper API (org.bukkit.inventory.meta.BundleMeta): the items inside a bundle.
package org.bukkit.inventory.meta;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();
}
