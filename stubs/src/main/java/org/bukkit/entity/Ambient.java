// Stand-in for the Paper API (org.bukkit.entity.Ambient): an ambient mob.
package org.bukkit.entity;

public interface Ambient extends Mob {
}
