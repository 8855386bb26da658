// Stand-in for the Paper API (org.bukkit.event.inventory.ClickType): how a slot in an open inventory was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    DOUBLE_CLICK,
    DROP,
    CONTROL_DROP,
    CREATIVE;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
