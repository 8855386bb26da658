// Stand-in for the Paper API (org.bukkit.inventory.meta.LeatherArmorMeta): the dye colour of leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    Color getColor();

    void setColor(Color color);
}
