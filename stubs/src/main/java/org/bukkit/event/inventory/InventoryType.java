// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryType): the kinds of inventory, each with its default size, and the kinds of slot.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27),
    ENDER_CHEST(27),
    PLAYER(41),
    WORKBENCH(10),
    CRAFTING(5),
    FURNACE(3),
    BLAST_FURNACE(3),
    SMOKER(3),
    BREWING(5),
    ANVIL(3),
    SMITHING(4),
    GRINDSTONE(3),
    MERCHANT(3),
    // The workstation menus of MenuType (reached by reflection from /cartographytable, /stonecutter, /loom).
    CARTOGRAPHY(3),
    STONECUTTER(2),
    LOOM(4);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public enum SlotType {
        ARMOR,
        CONTAINER,
        OUTSIDE,
        QUICKBAR,
        RESULT
    }
}
