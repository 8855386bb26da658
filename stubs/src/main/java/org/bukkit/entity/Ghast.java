// Stand-in for the Paper API (org.bukkit.entity.Ghast): a ghast.
package org.bukkit.entity;

public interface Ghast extends Mob {
}
