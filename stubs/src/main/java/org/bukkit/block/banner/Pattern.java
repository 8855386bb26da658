// Stand-in for the Paper API (org.bukkit.block.banner.Pattern): one banner layer, kept as its serialised form (color, pattern).
package org.bukkit.block.banner;

import java.util.LinkedHashMap;
import java.util.Map;

public class Pattern {
    private final Map<String, Object> values;

    /** Reads the form serialize gives. */
    public Pattern(Map<String, Object> map) {
        if (!(map.get("color") instanceof String) || !(map.get("pattern") instanceof String)) {
            throw new IllegalArgumentException("a pattern needs a color and a pattern");
        }
        // Extra keys stay; Bukkit keeps just colour and type.
        this.values = new LinkedHashMap<>(map);
    }

    public Map<String, Object> serialize() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pattern other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
