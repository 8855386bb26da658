// Stand-in for the Paper API (org.bukkit.entity.Ageable): a mob that can be a baby.
package org.bukkit.entity;

public interface Ageable extends Mob {
    void setBaby();

    void setAdult();
}
