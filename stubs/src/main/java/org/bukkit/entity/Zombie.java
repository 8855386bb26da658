// Stand-in for the Paper API (org.bukkit.entity.Zombie): a zombie (a monster that can be a baby).
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
    void setBaby(boolean baby);
}
