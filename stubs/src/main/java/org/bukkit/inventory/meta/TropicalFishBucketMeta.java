// Stand-in for the Paper API (org.bukkit.inventory.meta.TropicalFishBucketMeta): the fish variant in a bucket.
package org.bukkit.inventory.meta;

public interface TropicalFishBucketMeta extends ItemMeta {
    boolean hasVariant();
}
