// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryCreativeEvent): a player in creative mode sets a slot of their own inventory to an item of their choice (the cursor).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {

    public InventoryCreativeEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot, ItemStack newItem) {
        super(view, slotType, rawSlot, ClickType.CREATIVE, InventoryAction.PLACE_ALL);
        this.item = newItem;
    }

    private ItemStack item;

    @Override
    public ItemStack getCursor() {
        return item;
    }

    public void setCursor(ItemStack item) {
        this.item = item;
    }
}
