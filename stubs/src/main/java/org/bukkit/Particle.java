// Stand-in for the Paper API (org.bukkit.Particle): the particles the code and tool files name; DUST needs DustOptions.
package org.bukkit;

public enum Particle implements Keyed {
    ANGRY_VILLAGER("angry_villager"),
    CLOUD("cloud"),
    DUST("dust", DustOptions.class),
    ENCHANT("enchant"),
    END_ROD("end_rod"),
    EXPLOSION("explosion"),
    FLAME("flame"),
    HAPPY_VILLAGER("happy_villager"),
    HEART("heart"),
    LARGE_SMOKE("large_smoke"),
    LAVA("lava"),
    POOF("poof"),
    REVERSE_PORTAL("reverse_portal"),
    SMOKE("smoke"),
    SOUL_FIRE_FLAME("soul_fire_flame"),
    WITCH("witch");

    private final String key;
    private final Class<?> dataType;

    Particle(String key) {
        this(key, Void.class);
    }

    Particle(String key, Class<?> dataType) {
        this.key = key;
        this.dataType = dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key);
    }

    /** The data a spawn of this particle needs; Void.class when none. */
    public Class<?> getDataType() {
        return dataType;
    }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }
    }
}
