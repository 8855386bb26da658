// Stand-in for the Paper API (org.bukkit.entity.Projectile): a projectile with a shooter (any entity here: the code only sets and reads players).
package org.bukkit.entity;

public interface Projectile extends Entity {
    Entity getShooter();

    void setShooter(Entity shooter);
}
