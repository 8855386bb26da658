// Stand-in for the Paper API (org.bukkit.entity.MushroomCow): a mooshroom (red or brown).
package org.bukkit.entity;

public interface MushroomCow extends Animals {
    void setVariant(Variant variant);

    enum Variant {
        RED, BROWN
    }
}
