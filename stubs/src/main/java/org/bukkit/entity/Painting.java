// Stand-in for the Paper API (org.bukkit.entity.Painting): a painting.
package org.bukkit.entity;

public interface Painting extends Hanging {
}
