// Stand-in for the Paper API (org.bukkit.inventory.meta.Repairable): the anvil repair cost of an item; every standin meta has it.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    boolean hasRepairCost();

    int getRepairCost();
}
