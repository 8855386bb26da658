// Stand-in for the Paper API (org.bukkit.inventory.meta.SuspiciousStewMeta): a suspicious stew's effects.
package org.bukkit.inventory.meta;

public interface SuspiciousStewMeta extends ItemMeta {
    boolean hasCustomEffects();
}
