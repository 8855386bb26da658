// Stand-in for the Paper API (org.bukkit.entity.Goat): a goat (screaming or not).
package org.bukkit.entity;

public interface Goat extends Animals {
    void setScreaming(boolean screaming);
}
