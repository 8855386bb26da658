// Stand-in for the Paper API (org.bukkit.entity.WitherSkull): a wither skull.
package org.bukkit.entity;

public interface WitherSkull extends Fireball {
}
