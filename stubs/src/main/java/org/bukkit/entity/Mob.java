// Stand-in for the Paper API (org.bukkit.entity.Mob): a mob with a target, implemented by standin.StandinMob.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();

    void setTarget(LivingEntity target);
}
