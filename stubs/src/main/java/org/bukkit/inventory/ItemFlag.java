// Stand-in for the Paper API (org.bukkit.inventory.ItemFlag): tooltip parts an item hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE
}
