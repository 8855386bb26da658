// Stand-in for the Paper API (org.bukkit.entity.DragonFireball): a dragon fireball.
package org.bukkit.entity;

public interface DragonFireball extends Fireball {
}
