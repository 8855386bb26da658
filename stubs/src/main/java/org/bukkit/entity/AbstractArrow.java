// Stand-in for the Paper API (org.bukkit.entity.AbstractArrow): an arrow-like projectile and whether it can be picked up.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    void setPickupStatus(PickupStatus status);

    enum PickupStatus {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
