// Stand-in for the Paper API (org.bukkit.entity.SmallFireball): a small fireball.
package org.bukkit.entity;

public interface SmallFireball extends Fireball {
}
