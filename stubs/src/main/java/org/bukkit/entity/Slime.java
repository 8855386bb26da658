// Stand-in for the Paper API (org.bukkit.entity.Slime): a slime (size).
package org.bukkit.entity;

public interface Slime extends Mob {
    void setSize(int size);
}
