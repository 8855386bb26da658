// Stand-in for the Paper API (org.bukkit.entity.Firework): a firework rocket carrying its FireworkMeta.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    void setFireworkMeta(FireworkMeta meta);
}
