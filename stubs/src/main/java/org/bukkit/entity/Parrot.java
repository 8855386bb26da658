// Stand-in for the Paper API (org.bukkit.entity.Parrot): a parrot (colour variant).
package org.bukkit.entity;

public interface Parrot extends Tameable {
    void setVariant(Variant variant);

    enum Variant {
        RED, BLUE, GREEN, CYAN, GRAY
    }
}
