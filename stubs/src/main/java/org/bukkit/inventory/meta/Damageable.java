// Stand-in for the Paper API (org.bukkit.inventory.meta.Damageable): durability damage of an item; every standin meta has it.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
