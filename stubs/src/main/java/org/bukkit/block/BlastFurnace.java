// Stand-in for the Paper API (org.bukkit.block.BlastFurnace): the state of a blast furnace block.
package org.bukkit.block;

public interface BlastFurnace extends Furnace {
}
