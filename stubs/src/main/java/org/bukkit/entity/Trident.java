// Stand-in for the Paper API (org.bukkit.entity.Trident): a thrown trident.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
}
