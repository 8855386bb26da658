// Stand-in for the Paper API (org.bukkit.entity.Axolotl): an axolotl (colour variant).
package org.bukkit.entity;

public interface Axolotl extends Animals {
    void setVariant(Variant variant);

    enum Variant {
        LUCY, WILD, GOLD, CYAN, BLUE
    }
}
