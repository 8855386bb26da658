// Stand-in for the Paper API (org.bukkit.block.Furnace): the state of a furnace block.
package org.bukkit.block;

public interface Furnace extends Container {
}
