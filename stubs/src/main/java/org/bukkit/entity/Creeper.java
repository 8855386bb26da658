// Stand-in for the Paper API (org.bukkit.entity.Creeper): a creeper (charged or not).
package org.bukkit.entity;

public interface Creeper extends Monster {
    void setPowered(boolean value);
}
