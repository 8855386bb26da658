// Stand-in for the Paper API (org.bukkit.entity.Bee): a bee.
package org.bukkit.entity;

public interface Bee extends Animals {
}
