// Stand-in for the Paper API (org.bukkit.entity.LargeFireball): a large (ghast) fireball.
package org.bukkit.entity;

public interface LargeFireball extends Fireball {
}
