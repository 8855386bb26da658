// Stand-in for the Paper API (org.bukkit.inventory.meta.PotionMeta): a potion's or tipped arrow's base type, custom effects and colour.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);

    @Deprecated
    PotionData getBasePotionData();

    @Deprecated
    void setBasePotionData(PotionData data);

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    void clearCustomEffects();

    boolean hasColor();

    Color getColor();

    void setColor(Color color);
}
