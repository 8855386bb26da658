// Stand-in for the Paper API (org.bukkit.entity.Cat): a cat (collar colour).
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Cat extends Tameable {
    void setCollarColor(DyeColor color);
}
