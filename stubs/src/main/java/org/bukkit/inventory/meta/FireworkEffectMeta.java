// Stand-in for the Paper API (org.bukkit.inventory.meta.FireworkEffectMeta): a firework star's effect.
package org.bukkit.inventory.meta;

public interface FireworkEffectMeta extends ItemMeta {
    boolean hasEffect();
}
