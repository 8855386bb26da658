// Stand-in for the Paper API (org.bukkit.inventory.meta.CrossbowMeta): a crossbow's charged projectiles.
package org.bukkit.inventory.meta;

public interface CrossbowMeta extends ItemMeta {
    boolean hasChargedProjectiles();
}
