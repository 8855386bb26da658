// Stand-in for the Paper API (org.bukkit.attribute.Attribute): the entity attributes the code reads (registry keys as in 1.21.3+).
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH,
    SCALE;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
