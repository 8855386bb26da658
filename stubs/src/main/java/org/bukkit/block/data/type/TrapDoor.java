// Stand-in for the Paper API (org.bukkit.block.data.type.TrapDoor): a trapdoor.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface TrapDoor extends Bisected, Directional {
}
