// Stand-in for the Paper API (org.bukkit.entity.Wither): the wither.
package org.bukkit.entity;

public interface Wither extends Monster {
}
