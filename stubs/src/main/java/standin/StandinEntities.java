// Stand-in host (standin.StandinEntities): every non-player entity in the worlds, the factory the world's spawn methods use, and the concrete entity kinds.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Vector;

/**
 * World stand-ins call {@link #spawn(Location, Class)}, {@link #spawn(Location, EntityType)} and
 * {@link #dropItem(Location, ItemStack)} to create entities, and {@link #in(World)} to list them
 * (online players included). Entities leave the
 * registry when removed. Nothing here moves on its own: no AI, no physics.
 */
public final class StandinEntities {
    private static final Map<UUID, StandinEntity> ENTITIES = new LinkedHashMap<>();

    private StandinEntities() {
    }

    // ---- registry ----

    /** Online players in {@code world} first, then the other entities in spawn order. */
    public static synchronized List<Entity> in(World world) {
        List<Entity> out = new ArrayList<>();
        for (Player player : onlinePlayers()) {
            if (world == null || world.equals(player.getWorld())) out.add(player);
        }
        for (StandinEntity entity : ENTITIES.values()) {
            if (world == null || world.equals(entity.getWorld())) out.add(entity);
        }
        return out;
    }

    /** Every entity in every world, online players first. */
    public static List<Entity> all() {
        return in(null);
    }

    static synchronized void forget(StandinEntity entity) {
        ENTITIES.remove(entity.getUniqueId(), entity);
    }

    /** Forgets every entity (a fresh host). */
    public static synchronized void clear() {
        ENTITIES.clear();
    }

    private static List<Player> onlinePlayers() {
        if (Bukkit.getServer() == null) return List.of();
        return new ArrayList<>(Bukkit.getOnlinePlayers());
    }

    // ---- factory ----

    /** Spawns the type whose class is {@code kind} (or the first whose class implements it). */
    public static <T extends Entity> T spawn(Location at, Class<T> kind) {
        EntityType type = kind == null ? null : forClass(kind);
        if (type == null || type == EntityType.PLAYER || type == EntityType.UNKNOWN) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + (kind == null ? null : kind.getName()));
        }
        return kind.cast(spawn(at, type));
    }

    /** The type whose class is exactly {@code kind}, else the first whose class implements it; null if none. */
    static EntityType forClass(Class<? extends Entity> kind) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == kind) return type;
        }
        for (EntityType type : EntityType.values()) {
            // This second pass lets a general interface such as Monster or Animals resolve to the
            // first concrete type that implements it, whereas the server refuses to spawn from
            // such a class and throws.
            if (type.getEntityClass() != null && kind.isAssignableFrom(type.getEntityClass()) && type != EntityType.PLAYER) return type;
        }
        return null;
    }

    public static Entity spawn(Location at, EntityType type) {
        if (at == null || at.getWorld() == null) throw new IllegalArgumentException("Location has no world");
        if (type == null || type == EntityType.PLAYER || type == EntityType.UNKNOWN || type.getEntityClass() == null) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        StandinEntity entity = create(type, UUID.randomUUID(), at);
        synchronized (StandinEntities.class) {
            ENTITIES.put(entity.getUniqueId(), entity);
        }
        return entity;
    }

    /** An item entity lying at {@code at} with a copy of {@code stack}. */
    public static DroppedItem dropItem(Location at, ItemStack stack) {
        if (at == null || at.getWorld() == null) throw new IllegalArgumentException("Location has no world");
        DroppedItem item = new DroppedItem(UUID.randomUUID(), at, stack == null ? null : stack.clone());
        synchronized (StandinEntities.class) {
            ENTITIES.put(item.getUniqueId(), item);
        }
        return item;
    }

    private static StandinEntity create(EntityType type, UUID id, Location at) {
        return switch (type) {
            case ITEM -> new DroppedItem(id, at, null);
            case EXPERIENCE_ORB -> new Orb(id, at);
            case PAINTING -> new PaintingEntity(id, at);
            case ITEM_FRAME -> new ItemFrameEntity(id, at);
            case FALLING_BLOCK -> new FallingBlockEntity(id, at);
            case TNT -> new Tnt(id, at);
            case END_CRYSTAL -> new Crystal(id, at);
            case MINECART -> new MinecartEntity(type, id, at);
            case TNT_MINECART -> new TntMinecart(id, at);
            case OAK_BOAT -> new BoatEntity(id, at);
            case FIREBALL -> new LargeFireballEntity(id, at);
            case SMALL_FIREBALL -> new SmallFireballEntity(id, at);
            case DRAGON_FIREBALL -> new DragonFireballEntity(id, at);
            case WITHER_SKULL -> new WitherSkullEntity(id, at);
            case WIND_CHARGE -> new WindChargeEntity(id, at);
            case ARROW -> new ArrowEntity(id, at);
            case TRIDENT -> new TridentEntity(id, at);
            case EGG -> new EggEntity(id, at);
            case SNOWBALL -> new SnowballEntity(id, at);
            case EXPERIENCE_BOTTLE -> new ExpBottleEntity(id, at);
            case SPLASH_POTION -> new SplashPotionEntity(id, at);
            case LINGERING_POTION -> new LingeringPotionEntity(id, at);
            case FIREWORK_ROCKET -> new FireworkEntity(id, at);
            case ARMOR_STAND -> new StandinLivingEntity(type, id, at);
            case ZOMBIE -> new ZombieMob(id, at);
            // Skeleton, pillager, cow, squid and bat get only the general kinds shown here
            // (MonsterMob, RaiderMob, AnimalMob, WaterMobEntity, AmbientMob), so they do not
            // implement Skeleton, Pillager, Cow, Squid or Bat as the server's entities do.
            case SKELETON -> new MonsterMob(type, id, at);
            case CREEPER -> new CreeperMob(id, at);
            case ENDERMAN -> new EndermanMob(id, at);
            case WITHER -> new WitherMob(id, at);
            case PILLAGER -> new RaiderMob(type, id, at);
            case SLIME -> new SlimeMob(id, at);
            case GHAST -> new GhastMob(id, at);
            case PHANTOM -> new PhantomMob(id, at);
            case SHULKER -> new ShulkerMob(id, at);
            case VILLAGER -> new VillagerMob(id, at);
            case COW -> new AnimalMob(type, id, at);
            case PIG -> new PigMob(id, at);
            case MOOSHROOM -> new MooshroomMob(id, at);
            case RABBIT -> new RabbitMob(id, at);
            case STRIDER -> new StriderMob(id, at);
            case PANDA -> new PandaMob(id, at);
            case FOX -> new FoxMob(id, at);
            case GOAT -> new GoatMob(id, at);
            case BEE -> new BeeMob(id, at);
            case AXOLOTL -> new AxolotlMob(id, at);
            case CAT -> new CatMob(id, at);
            case WOLF -> new WolfMob(id, at);
            case PARROT -> new ParrotMob(id, at);
            case HORSE -> new HorseMob(id, at);
            case LLAMA -> new LlamaMob(id, at);
            case SQUID -> new WaterMobEntity(type, id, at);
            case BAT -> new AmbientMob(type, id, at);
            case PLAYER, UNKNOWN -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
    }

    // ---- sizes (width, height) in blocks ----

    static double height(EntityType type) {
        // Several heights differ from the game. A strider is 1.7 tall and a llama 1.87, a shulker
        // is 1.0, a fox 0.7 and a rabbit 0.5, while here they are 0.9, 1.6, 0.9, 0.9 and 0.9.
        return switch (type) {
            case PLAYER, ZOMBIE, SKELETON, PILLAGER -> 1.8D;
            case VILLAGER -> 1.95D;
            case ARMOR_STAND -> 1.975D;
            case ENDERMAN -> 2.9D;
            case CREEPER -> 1.7D;
            case WITHER -> 3.5D;
            case GHAST -> 4.0D;
            case HORSE, LLAMA -> 1.6D;
            case COW, MOOSHROOM -> 1.4D;
            case PANDA, GOAT -> 1.25D;
            case PIG, SHULKER, STRIDER, BAT, SQUID, PHANTOM, SLIME, FOX, CAT, WOLF, PARROT, BEE, RABBIT, AXOLOTL -> 0.9D;
            case TNT, TNT_MINECART, FALLING_BLOCK -> 0.98D;
            case MINECART -> 0.7D;
            case OAK_BOAT -> 0.5625D;
            case END_CRYSTAL -> 2.0D;
            case FIREBALL -> 1.0D;
            case ITEM, EXPERIENCE_ORB -> 0.25D;
            case ITEM_FRAME, PAINTING -> 0.75D;
            default -> 0.3125D;
        };
    }

    static double width(EntityType type) {
        // Several widths differ from the game. A horse is about 1.3965 wide, a cow and a pig 0.9,
        // a boat 1.375 and a minecart 0.98, while here they are 1.0, 1.0, 1.0, 0.5 and 0.5.
        return switch (type) {
            case PLAYER, ZOMBIE, SKELETON, PILLAGER, VILLAGER, ENDERMAN, CREEPER -> 0.6D;
            case WITHER -> 0.9D;
            case GHAST -> 4.0D;
            case HORSE, LLAMA, COW, MOOSHROOM, PANDA, PIG, SHULKER, TNT, TNT_MINECART, FALLING_BLOCK, FIREBALL -> 1.0D;
            case END_CRYSTAL -> 2.0D;
            default -> 0.5D;
        };
    }

    // ---- non-living kinds ----

    /** An item lying on the ground. */
    public static final class DroppedItem extends StandinEntity implements org.bukkit.entity.Item {
        private ItemStack stack;

        DroppedItem(UUID id, Location at, ItemStack stack) {
            super(EntityType.ITEM, id, at);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack == null ? null : stack.clone();
        }

        public void stack(ItemStack stack) {
            this.stack = stack == null ? null : stack.clone();
        }
    }

    public static final class Orb extends StandinEntity implements org.bukkit.entity.ExperienceOrb {
        private int experience;

        Orb(UUID id, Location at) {
            super(EntityType.EXPERIENCE_ORB, id, at);
        }

        @Override
        public void setExperience(int value) {
            this.experience = value;
        }

        public int experience() {
            return experience;
        }
    }

    /** Hangs on the block behind it; spawned ones face south, so they hang on the north face. */
    public abstract static class HangingEntity extends StandinEntity implements org.bukkit.entity.Hanging {
        private BlockFace attachedFace = BlockFace.NORTH;

        HangingEntity(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }

        @Override
        public BlockFace getAttachedFace() {
            return attachedFace;
        }
    }

    public static final class PaintingEntity extends HangingEntity implements org.bukkit.entity.Painting {
        PaintingEntity(UUID id, Location at) {
            super(EntityType.PAINTING, id, at);
        }
    }

    public static final class ItemFrameEntity extends HangingEntity implements org.bukkit.entity.ItemFrame {
        ItemFrameEntity(UUID id, Location at) {
            super(EntityType.ITEM_FRAME, id, at);
        }
    }

    public static final class FallingBlockEntity extends StandinEntity implements org.bukkit.entity.FallingBlock {
        FallingBlockEntity(UUID id, Location at) {
            super(EntityType.FALLING_BLOCK, id, at);
        }
    }

    /** Primed TNT; it does not count down here (no physics). */
    public static final class Tnt extends StandinEntity implements org.bukkit.entity.TNTPrimed {
        private Entity source;

        Tnt(UUID id, Location at) {
            super(EntityType.TNT, id, at);
        }

        @Override
        public void setSource(Entity source) {
            this.source = source;
        }

        public Entity source() {
            return source;
        }
    }

    public static final class Crystal extends StandinEntity implements org.bukkit.entity.EnderCrystal {
        Crystal(UUID id, Location at) {
            super(EntityType.END_CRYSTAL, id, at);
        }
    }

    public static class MinecartEntity extends StandinEntity implements org.bukkit.entity.Minecart {
        MinecartEntity(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    public static final class TntMinecart extends MinecartEntity implements org.bukkit.entity.minecart.ExplosiveMinecart {
        TntMinecart(UUID id, Location at) {
            super(EntityType.TNT_MINECART, id, at);
        }
    }

    public static final class BoatEntity extends StandinEntity implements org.bukkit.entity.Boat {
        BoatEntity(UUID id, Location at) {
            super(EntityType.OAK_BOAT, id, at);
        }
    }

    // ---- projectiles ----

    /** A projectile and who shot it; it flies nowhere here, the velocity is only kept. */
    public abstract static class ProjectileEntity extends StandinEntity implements org.bukkit.entity.Projectile {
        private Entity shooter;

        ProjectileEntity(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }

        @Override
        public Entity getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(Entity shooter) {
            this.shooter = shooter;
        }
    }

    public abstract static class FireballEntity extends ProjectileEntity implements org.bukkit.entity.Fireball {
        private Vector direction = new Vector();
        private float yield = 1.0F;
        private boolean incendiary;

        FireballEntity(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }

        @Override
        public void setDirection(Vector direction) {
            this.direction = direction == null ? new Vector() : direction.clone();
            setVelocity(this.direction);
        }

        public Vector direction() {
            return direction.clone();
        }

        @Override
        public void setYield(float yield) {
            this.yield = yield;
        }

        public float yield() {
            return yield;
        }

        @Override
        public void setIsIncendiary(boolean incendiary) {
            this.incendiary = incendiary;
        }
    }

    public static final class LargeFireballEntity extends FireballEntity implements org.bukkit.entity.LargeFireball {
        LargeFireballEntity(UUID id, Location at) {
            super(EntityType.FIREBALL, id, at);
        }
    }

    public static final class SmallFireballEntity extends FireballEntity implements org.bukkit.entity.SmallFireball {
        SmallFireballEntity(UUID id, Location at) {
            super(EntityType.SMALL_FIREBALL, id, at);
        }
    }

    public static final class DragonFireballEntity extends FireballEntity implements org.bukkit.entity.DragonFireball {
        DragonFireballEntity(UUID id, Location at) {
            super(EntityType.DRAGON_FIREBALL, id, at);
        }
    }

    public static final class WitherSkullEntity extends FireballEntity implements org.bukkit.entity.WitherSkull {
        WitherSkullEntity(UUID id, Location at) {
            super(EntityType.WITHER_SKULL, id, at);
        }
    }

    public static final class WindChargeEntity extends FireballEntity implements org.bukkit.entity.WindCharge {
        WindChargeEntity(UUID id, Location at) {
            super(EntityType.WIND_CHARGE, id, at);
        }
    }

    public abstract static class ArrowLike extends ProjectileEntity implements AbstractArrow {
        /**
         * A freshly spawned arrow or trident starts with pickup ALLOWED here, whereas in the game
         * an arrow that was not shot by a player starts as DISALLOWED.
         */
        private PickupStatus pickupStatus = PickupStatus.ALLOWED;

        ArrowLike(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }

        @Override
        public void setPickupStatus(PickupStatus status) {
            this.pickupStatus = status;
        }
    }

    public static final class ArrowEntity extends ArrowLike implements org.bukkit.entity.Arrow {
        ArrowEntity(UUID id, Location at) {
            super(EntityType.ARROW, id, at);
        }
    }

    public static final class TridentEntity extends ArrowLike implements org.bukkit.entity.Trident {
        TridentEntity(UUID id, Location at) {
            super(EntityType.TRIDENT, id, at);
        }
    }

    public static final class EggEntity extends ProjectileEntity implements org.bukkit.entity.Egg {
        EggEntity(UUID id, Location at) {
            super(EntityType.EGG, id, at);
        }
    }

    public static final class SnowballEntity extends ProjectileEntity implements org.bukkit.entity.Snowball {
        SnowballEntity(UUID id, Location at) {
            super(EntityType.SNOWBALL, id, at);
        }
    }

    public static final class ExpBottleEntity extends ProjectileEntity implements org.bukkit.entity.ThrownExpBottle {
        ExpBottleEntity(UUID id, Location at) {
            super(EntityType.EXPERIENCE_BOTTLE, id, at);
        }
    }

    public static final class SplashPotionEntity extends ProjectileEntity implements org.bukkit.entity.SplashPotion {
        SplashPotionEntity(UUID id, Location at) {
            super(EntityType.SPLASH_POTION, id, at);
        }
    }

    public static final class LingeringPotionEntity extends ProjectileEntity implements org.bukkit.entity.LingeringPotion {
        LingeringPotionEntity(UUID id, Location at) {
            super(EntityType.LINGERING_POTION, id, at);
        }
    }

    public static final class FireworkEntity extends ProjectileEntity implements org.bukkit.entity.Firework {
        private FireworkMeta meta;

        FireworkEntity(UUID id, Location at) {
            super(EntityType.FIREWORK_ROCKET, id, at);
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = meta;
        }
    }

    // ---- mobs ----

    public static class MonsterMob extends StandinMob implements org.bukkit.entity.Monster {
        MonsterMob(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    public static final class ZombieMob extends MonsterMob implements org.bukkit.entity.Zombie {
        ZombieMob(UUID id, Location at) {
            super(EntityType.ZOMBIE, id, at);
        }
    }

    public static final class CreeperMob extends MonsterMob implements org.bukkit.entity.Creeper {
        CreeperMob(UUID id, Location at) {
            super(EntityType.CREEPER, id, at);
        }
    }

    public static final class EndermanMob extends MonsterMob implements org.bukkit.entity.Enderman {
        EndermanMob(UUID id, Location at) {
            super(EntityType.ENDERMAN, id, at);
        }
    }

    public static final class WitherMob extends MonsterMob implements org.bukkit.entity.Wither {
        WitherMob(UUID id, Location at) {
            super(EntityType.WITHER, id, at);
        }
    }

    public static final class RaiderMob extends MonsterMob implements org.bukkit.entity.Raider {
        RaiderMob(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    public static final class SlimeMob extends StandinMob implements org.bukkit.entity.Slime {
        SlimeMob(UUID id, Location at) {
            super(EntityType.SLIME, id, at);
        }
    }

    public static final class GhastMob extends StandinMob implements org.bukkit.entity.Ghast {
        GhastMob(UUID id, Location at) {
            super(EntityType.GHAST, id, at);
        }
    }

    public static final class PhantomMob extends StandinMob implements org.bukkit.entity.Phantom {
        PhantomMob(UUID id, Location at) {
            super(EntityType.PHANTOM, id, at);
        }
    }

    public static final class ShulkerMob extends StandinMob implements org.bukkit.entity.Shulker {
        ShulkerMob(UUID id, Location at) {
            super(EntityType.SHULKER, id, at);
        }
    }

    public static final class VillagerMob extends StandinMob implements org.bukkit.entity.Villager {
        private Type villagerType = Type.PLAINS;

        VillagerMob(UUID id, Location at) {
            super(EntityType.VILLAGER, id, at);
        }

        @Override
        public void setVillagerType(Type type) {
            this.villagerType = type;
        }
    }

    public static class AnimalMob extends StandinMob implements org.bukkit.entity.Animals {
        AnimalMob(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    public static final class PigMob extends AnimalMob implements org.bukkit.entity.Pig {
        PigMob(UUID id, Location at) {
            super(EntityType.PIG, id, at);
        }
    }

    public static final class MooshroomMob extends AnimalMob implements org.bukkit.entity.MushroomCow {
        MooshroomMob(UUID id, Location at) {
            super(EntityType.MOOSHROOM, id, at);
        }
    }

    public static final class RabbitMob extends AnimalMob implements org.bukkit.entity.Rabbit {
        RabbitMob(UUID id, Location at) {
            super(EntityType.RABBIT, id, at);
        }
    }

    public static final class StriderMob extends AnimalMob implements org.bukkit.entity.Strider {
        StriderMob(UUID id, Location at) {
            super(EntityType.STRIDER, id, at);
        }
    }

    public static final class PandaMob extends AnimalMob implements org.bukkit.entity.Panda {
        PandaMob(UUID id, Location at) {
            super(EntityType.PANDA, id, at);
        }
    }

    public static final class FoxMob extends AnimalMob implements org.bukkit.entity.Fox {
        FoxMob(UUID id, Location at) {
            super(EntityType.FOX, id, at);
        }
    }

    public static final class GoatMob extends AnimalMob implements org.bukkit.entity.Goat {
        GoatMob(UUID id, Location at) {
            super(EntityType.GOAT, id, at);
        }
    }

    public static final class BeeMob extends AnimalMob implements org.bukkit.entity.Bee {
        BeeMob(UUID id, Location at) {
            super(EntityType.BEE, id, at);
        }
    }

    public static final class AxolotlMob extends AnimalMob implements org.bukkit.entity.Axolotl {
        AxolotlMob(UUID id, Location at) {
            super(EntityType.AXOLOTL, id, at);
        }
    }

    public static class TameableMob extends AnimalMob implements org.bukkit.entity.Tameable {
        TameableMob(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    public static final class CatMob extends TameableMob implements org.bukkit.entity.Cat {
        CatMob(UUID id, Location at) {
            super(EntityType.CAT, id, at);
        }
    }

    public static final class WolfMob extends TameableMob implements org.bukkit.entity.Wolf {
        WolfMob(UUID id, Location at) {
            super(EntityType.WOLF, id, at);
        }
    }

    public static final class ParrotMob extends TameableMob implements org.bukkit.entity.Parrot {
        ParrotMob(UUID id, Location at) {
            super(EntityType.PARROT, id, at);
        }
    }

    public static final class LlamaMob extends TameableMob implements org.bukkit.entity.Llama {
        LlamaMob(UUID id, Location at) {
            super(EntityType.LLAMA, id, at);
        }
    }

    public static final class HorseMob extends TameableMob implements org.bukkit.entity.Horse {
        private Style style = Style.NONE;
        private final HorseSlots inventory = new HorseSlots(this);

        HorseMob(UUID id, Location at) {
            super(EntityType.HORSE, id, at);
        }

        @Override
        public void setStyle(Style style) {
            this.style = style;
        }

        @Override
        public HorseInventory getInventory() {
            return inventory;
        }
    }

    /** A horse's saddle (slot 0) and armour (slot 1). */
    public static final class HorseSlots extends StandinInventory implements HorseInventory {
        HorseSlots(HorseMob horse) {
            // The horse argument is ignored here, while in the server a horse's inventory belongs
            // to that horse.
            super(null, 2, "Horse");
        }

        @Override
        public void setSaddle(ItemStack stack) {
            setItem(0, stack);
        }

        @Override
        public void setArmor(ItemStack stack) {
            setItem(1, stack);
        }
    }

    public static final class WaterMobEntity extends StandinMob implements org.bukkit.entity.WaterMob {
        WaterMobEntity(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    public static final class AmbientMob extends StandinMob implements org.bukkit.entity.Ambient {
        AmbientMob(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }
}
