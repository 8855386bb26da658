// Stand-in for the Paper API (org.bukkit.block.data.type.Bed): one part of a bed.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {
    enum Part {
        HEAD, FOOT
    }

    Part getPart();
}
