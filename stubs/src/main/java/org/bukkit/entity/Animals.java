// Stand-in for the Paper API (org.bukkit.entity.Animals): an animal.
package org.bukkit.entity;

public interface Animals extends Ageable {
}
