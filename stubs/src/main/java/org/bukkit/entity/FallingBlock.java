// Stand-in for the Paper API (org.bukkit.entity.FallingBlock): a falling block.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
