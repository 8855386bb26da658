// Stand-in for the Paper API (org.bukkit.entity.WindCharge): a wind charge.
package org.bukkit.entity;

public interface WindCharge extends Fireball {
}
