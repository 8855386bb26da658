// Stand-in for the Paper API (org.bukkit.entity.SplashPotion): a thrown splash potion.
package org.bukkit.entity;

public interface SplashPotion extends Projectile {
}
