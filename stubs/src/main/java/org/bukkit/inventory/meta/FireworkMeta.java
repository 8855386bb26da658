// Stand-in for the Paper API (org.bukkit.inventory.meta.FireworkMeta): a firework rocket's effects and flight power.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffects(Iterable<FireworkEffect> effects);

    int getEffectsSize();

    void clearEffects();

    boolean hasEffects();

    int getPower();

    void setPower(int power);

    FireworkMeta clone();
}
