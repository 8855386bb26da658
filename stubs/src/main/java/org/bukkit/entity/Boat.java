// Stand-in for the Paper API (org.bukkit.entity.Boat): a boat.
package org.bukkit.entity;

public interface Boat extends Entity {
}
