// Stand-in for the Paper API (org.bukkit.entity.Egg): a thrown egg.
package org.bukkit.entity;

public interface Egg extends Projectile {
}
