// Stand-in for the Paper API (org.bukkit.entity.Wolf): a wolf (anger, collar colour).
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Wolf extends Tameable {
    void setAngry(boolean angry);

    void setCollarColor(DyeColor color);
}
