// Stand-in for the Paper API (org.bukkit.entity.WaterMob): a water mob.
package org.bukkit.entity;

public interface WaterMob extends Mob {
}
