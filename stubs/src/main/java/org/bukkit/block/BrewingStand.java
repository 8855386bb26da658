// Stand-in for the Paper API (org.bukkit.block.BrewingStand): the state of a brewing stand block.
package org.bukkit.block;

public interface BrewingStand extends Container {
}
