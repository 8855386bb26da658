// Stand-in for the Paper API (org.bukkit.entity.EntityType): the entity types the code names or spawns, each with its entity interface.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.minecart.ExplosiveMinecart;

public enum EntityType implements Keyed {
    // Non-living entities. Order matters where a class is shared by subtypes: spawning by a
    // super-interface (Fireball) takes the first type whose class implements it (FIREBALL).
    ITEM(Item.class, false),
    EXPERIENCE_ORB(ExperienceOrb.class, true),
    PAINTING(Painting.class, true),
    ITEM_FRAME(ItemFrame.class, true),
    FALLING_BLOCK(FallingBlock.class, false),
    TNT(TNTPrimed.class, true),
    END_CRYSTAL(EnderCrystal.class, true),
    MINECART(Minecart.class, true),
    TNT_MINECART(ExplosiveMinecart.class, true),
    OAK_BOAT(Boat.class, true),
    FIREBALL(LargeFireball.class, true),
    SMALL_FIREBALL(SmallFireball.class, true),
    DRAGON_FIREBALL(DragonFireball.class, true),
    WITHER_SKULL(WitherSkull.class, true),
    WIND_CHARGE(WindCharge.class, true),
    ARROW(Arrow.class, true),
    TRIDENT(Trident.class, true),
    EGG(Egg.class, true),
    SNOWBALL(Snowball.class, true),
    EXPERIENCE_BOTTLE(ThrownExpBottle.class, true),
    SPLASH_POTION(SplashPotion.class, true),
    LINGERING_POTION(LingeringPotion.class, true),
    FIREWORK_ROCKET(Firework.class, true),
    // Living entities.
    ARMOR_STAND(LivingEntity.class, true),
    ZOMBIE(Zombie.class, true),
    SKELETON(Monster.class, true),
    CREEPER(Creeper.class, true),
    ENDERMAN(Enderman.class, true),
    WITHER(Wither.class, true),
    PILLAGER(Raider.class, true),
    SLIME(Slime.class, true),
    GHAST(Ghast.class, true),
    PHANTOM(Phantom.class, true),
    SHULKER(Shulker.class, true),
    VILLAGER(Villager.class, true),
    COW(Animals.class, true),
    PIG(Pig.class, true),
    MOOSHROOM(MushroomCow.class, true),
    RABBIT(Rabbit.class, true),
    STRIDER(Strider.class, true),
    PANDA(Panda.class, true),
    FOX(Fox.class, true),
    GOAT(Goat.class, true),
    BEE(Bee.class, true),
    AXOLOTL(Axolotl.class, true),
    CAT(Cat.class, true),
    WOLF(Wolf.class, true),
    PARROT(Parrot.class, true),
    HORSE(Horse.class, true),
    LLAMA(Llama.class, true),
    SQUID(WaterMob.class, true),
    BAT(Ambient.class, true),
    PLAYER(Player.class, false),
    UNKNOWN(null, false);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    public boolean isAlive() {
        return entityClass != null && LivingEntity.class.isAssignableFrom(entityClass);
    }

    /** UNKNOWN has no key (null), so registry look-ups pass over it. */
    @Override
    public NamespacedKey getKey() {
        // Paper's getKey throws for UNKNOWN rather than returning null.
        if (this == UNKNOWN) return null;
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
