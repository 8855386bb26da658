// Stand-in for the Paper API (org.bukkit.entity.Horse): a horse (colour, markings, saddle and armour inventory).
package org.bukkit.entity;

import org.bukkit.inventory.HorseInventory;

public interface Horse extends Tameable {
    void setColor(Color color);

    void setStyle(Style style);

    HorseInventory getInventory();

    enum Color {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
    }

    enum Style {
        NONE, WHITE, WHITEFIELD, WHITE_DOTS, BLACK_DOTS
    }
}
