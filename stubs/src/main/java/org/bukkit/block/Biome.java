// Stand-in for the Paper API (org.bukkit.block.Biome): the biomes of the stand-in's flat worlds, one per environment.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, NETHER_WASTES, THE_END;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
