// Stand-in for the Paper API (org.bukkit.entity.Shulker): a shulker (colour).
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Shulker extends Mob {
    void setColor(DyeColor color);
}
