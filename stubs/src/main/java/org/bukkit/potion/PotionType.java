// Stand-in for the Paper API (org.bukkit.potion.PotionType): base potion kinds (modern names; getKey() as 1.20.5+ has it).
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * Lists fewer kinds than Bukkit.
 */
public enum PotionType {
    WATER,
    MUNDANE,
    THICK,
    AWKWARD,
    SWIFTNESS,
    LEAPING,
    HEALING,
    HARMING,
    REGENERATION,
    NIGHT_VISION,
    INVISIBILITY,
    FIRE_RESISTANCE,
    WATER_BREATHING,
    SLOWNESS,
    STRENGTH;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
