// Stand-in for the Paper API (org.bukkit.inventory.MenuType): the workstation menus a player can be shown; the code reaches it by reflection.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import standin.StandinMenuType;

public interface MenuType {
    Typed<InventoryView> ANVIL = new StandinMenuType(InventoryType.ANVIL, "Repair & Name");
    Typed<InventoryView> GRINDSTONE = new StandinMenuType(InventoryType.GRINDSTONE, "Repair & Disenchant");
    Typed<InventoryView> CARTOGRAPHY_TABLE = new StandinMenuType(InventoryType.CARTOGRAPHY, "Cartography Table");
    Typed<InventoryView> STONECUTTER = new StandinMenuType(InventoryType.STONECUTTER, "Stonecutter");
    Typed<InventoryView> LOOM = new StandinMenuType(InventoryType.LOOM, "Loom");
    Typed<InventoryView> SMITHING = new StandinMenuType(InventoryType.SMITHING, "Upgrade Gear");

    interface Typed<V extends InventoryView> extends MenuType {
        /** A view of a fresh menu of this type for the player, not yet opened. */
        V create(HumanEntity player);
    }
}
