// Stand-in for the Paper API (org.bukkit.entity.LingeringPotion): a thrown lingering potion.
package org.bukkit.entity;

public interface LingeringPotion extends Projectile {
}
