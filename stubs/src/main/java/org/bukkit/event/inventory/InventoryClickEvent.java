// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryClickEvent): a player clicks a slot of an open inventory view (raw slots count the top inventory first).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = slotType;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The inventory holding the clicked slot (raw slots count the top inventory first), or null outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < transaction.getTopInventory().getSize() ? transaction.getTopInventory() : transaction.getBottomInventory();
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        int top = transaction.getTopInventory().getSize();
        // Only subtracts the top size, whereas Paper also remaps a player inventory's bottom slots
        // so the hotbar counts 0-8.
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    public ItemStack getCurrentItem() {
        return slotType == InventoryType.SlotType.OUTSIDE || rawSlot < 0 ? null : transaction.getItem(rawSlot);
    }

    /** The stack on the clicker's cursor. */
    public ItemStack getCursor() {
        return transaction.getPlayer().getItemOnCursor();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
