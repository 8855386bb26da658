// Stand-in for the Paper API (org.bukkit.entity.Minecart): a minecart.
package org.bukkit.entity;

public interface Minecart extends Entity {
}
