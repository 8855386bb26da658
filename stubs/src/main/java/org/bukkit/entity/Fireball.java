// Stand-in for the Paper API (org.bukkit.entity.Fireball): a fireball with an explosion yield and fire flag.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface Fireball extends Projectile {
    void setDirection(Vector direction);

    void setYield(float yield);

    void setIsIncendiary(boolean incendiary);
}
