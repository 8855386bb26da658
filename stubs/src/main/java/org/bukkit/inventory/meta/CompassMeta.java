// Stand-in for the Paper API (org.bukkit.inventory.meta.CompassMeta): a lodestone compass's target.
package org.bukkit.inventory.meta;

public interface CompassMeta extends ItemMeta {
    boolean hasLodestone();

    boolean isLodestoneTracked();
}
