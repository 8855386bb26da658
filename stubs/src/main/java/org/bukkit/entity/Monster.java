// Stand-in for the Paper API (org.bukkit.entity.Monster): a hostile mob.
package org.bukkit.entity;

public interface Monster extends Mob {
}
