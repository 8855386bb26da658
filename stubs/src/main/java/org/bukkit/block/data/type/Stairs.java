// Stand-in for the Paper API (org.bukkit.block.data.type.Stairs): a stair block.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Stairs extends Bisected, Directional {
}
