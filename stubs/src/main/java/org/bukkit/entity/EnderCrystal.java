// Stand-in for the Paper API (org.bukkit.entity.EnderCrystal): an end crystal.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
