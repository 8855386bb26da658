// Stand-in for the Paper API (org.bukkit.entity.LivingEntity): an entity with health, equipment, attributes and potion effects, implemented by standin.StandinLivingEntity.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    void damage(double amount, Entity source);

    AttributeInstance getAttribute(Attribute attribute);

    EntityEquipment getEquipment();

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffect(PotionEffect effect, boolean force);

    void removePotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    void setArrowsInBody(int count);

    void setFreezeTicks(int ticks);

    int getMaxFreezeTicks();
}
