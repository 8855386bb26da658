// Stand-in for the Paper API (org.bukkit.entity.Snowball): a thrown snowball.
package org.bukkit.entity;

public interface Snowball extends Projectile {
}
