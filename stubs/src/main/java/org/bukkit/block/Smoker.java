// Stand-in for the Paper API (org.bukkit.block.Smoker): the state of a smoker block.
package org.bukkit.block;

public interface Smoker extends Furnace {
}
