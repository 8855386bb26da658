// Stand-in for the Paper API (org.bukkit.potion.PotionEffectType): the potion effect types the code names, by key and legacy name.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    /**
     * Holds only the types registered below. getByKey, getByName and values therefore know nothing
     * of any other vanilla effect, such as poison, which gives null here. Paper's effect registry
     * holds every vanilla effect.
     */
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType SPEED = register("speed", "SPEED", false);
    public static final PotionEffectType SLOWNESS = register("slowness", "SLOW", false);
    public static final PotionEffectType HASTE = register("haste", "FAST_DIGGING", false);
    public static final PotionEffectType MINING_FATIGUE = register("mining_fatigue", "SLOW_DIGGING", false);
    public static final PotionEffectType STRENGTH = register("strength", "INCREASE_DAMAGE", false);
    public static final PotionEffectType HEAL = register("instant_health", "HEAL", true);
    public static final PotionEffectType HARM = register("instant_damage", "HARM", true);
    public static final PotionEffectType JUMP_BOOST = register("jump_boost", "JUMP", false);
    public static final PotionEffectType NAUSEA = register("nausea", "CONFUSION", false);
    public static final PotionEffectType REGENERATION = register("regeneration", "REGENERATION", false);
    public static final PotionEffectType RESISTANCE = register("resistance", "DAMAGE_RESISTANCE", false);
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance", "FIRE_RESISTANCE", false);
    public static final PotionEffectType WATER_BREATHING = register("water_breathing", "WATER_BREATHING", false);
    public static final PotionEffectType INVISIBILITY = register("invisibility", "INVISIBILITY", false);
    public static final PotionEffectType BLINDNESS = register("blindness", "BLINDNESS", false);
    public static final PotionEffectType NIGHT_VISION = register("night_vision", "NIGHT_VISION", false);
    public static final PotionEffectType SATURATION = register("saturation", "SATURATION", true);
    public static final PotionEffectType SLOW_FALLING = register("slow_falling", "SLOW_FALLING", false);

    private final NamespacedKey key;
    private final String name;
    private final boolean instant;

    private PotionEffectType(String key, String name, boolean instant) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
        this.instant = instant;
    }

    private static PotionEffectType register(String key, String name, boolean instant) {
        PotionEffectType type = new PotionEffectType(key, name, instant);
        ALL.add(type);
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The legacy (pre-1.20.5) upper-case name. */
    public String getName() {
        return name;
    }

    public boolean isInstant() {
        return instant;
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        if (key == null) return null;
        for (PotionEffectType type : ALL) {
            if (type.key.equals(key)) return type;
        }
        return null;
    }

    public static PotionEffectType getByName(String name) {
        if (name == null) return null;
        for (PotionEffectType type : ALL) {
            if (type.name.equalsIgnoreCase(name) || type.key.getKey().equalsIgnoreCase(name)) return type;
        }
        return null;
    }

    public static PotionEffectType[] values() {
        return ALL.toArray(new PotionEffectType[0]);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + ", " + name.toUpperCase(Locale.ROOT) + "]";
    }
}
