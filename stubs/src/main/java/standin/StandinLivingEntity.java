// Stand-in host (standin.StandinLivingEntity): a living entity held in memory: health, attributes, equipment, potion effects, line of sight.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    /** A potion effect duration of -1 ticks never runs out. */
    private static final int INFINITE = -1;

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private EntityEquipment equipment;
    private double health;
    private int arrowsInBody;
    private int freezeTicks;
    private Entity lastDamager;

    public StandinLivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new StandinAttributeInstance(attribute));
        }
        this.health = maxHealth();
    }

    /** Players wear their inventory; other living entities get their own slots. */
    protected EntityEquipment createEquipment() {
        return new StandinEntityEquipment();
    }

    // ---- health ----

    public double maxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public double getHealth() {
        return health;
    }

    /** As on the server: outside 0..max health is refused; 0 kills. */
    @Override
    public void setHealth(double health) {
        if (health < 0.0D || health > maxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + ", but was " + health);
        }
        this.health = health;
        if (health <= 0.0D) die();
    }

    /**
     * The raw amount comes straight off health here; the server also applies armour, resistance
     * and no-damage ticks, and fires a damage event first.
     */
    @Override
    public void damage(double amount, Entity source) {
        if (isDead() || invulnerable()) return;
        lastDamager = source;
        health = Math.max(0.0D, health - amount);
        if (health <= 0.0D) die();
    }

    /** A mob that dies leaves the world; players override this. */
    protected void die() {
        remove();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public EntityEquipment getEquipment() {
        if (equipment == null) equipment = createEquipment();
        return equipment;
    }

    // ---- line of sight ----

    @Override
    public Location getEyeLocation() {
        // Every entity's eyes sit at 0.85 of its height in this stub; on the server many entities,
        // players among them, have their own eye height (1.62 blocks for a standing player).
        Location eye = getLocation();
        eye.setY(eye.getY() + getHeight() * 0.85D);
        return eye;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = rayTraceBlocks(maxDistance, FluidCollisionMode.NEVER);
        return hit == null ? null : hit.getHitBlock();
    }

    /** Steps along the look direction and reports the first non-air block (fluids count as air). */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return null;
        Vector direction = eye.getDirection().normalize();
        double step = 0.05D;
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        for (double travelled = 0.0D; travelled <= maxDistance; travelled += step) {
            double x = eye.getX() + direction.getX() * travelled;
            double y = eye.getY() + direction.getY() * travelled;
            double z = eye.getZ() + direction.getZ() * travelled;
            int bx = (int) Math.floor(x);
            int by = (int) Math.floor(y);
            int bz = (int) Math.floor(z);
            if (bx == lastX && by == lastY && bz == lastZ) continue;
            Block block = world.getBlockAt(bx, by, bz);
            // A block is hit as a whole cube; the server tests each block's own shape, so slabs,
            // fences and the like are hit here where a real trace could pass.
            if (block != null && !block.getType().isAir() && !isFluid(block, fluidCollisionMode)) {
                BlockFace face = lastX == Integer.MIN_VALUE ? BlockFace.SELF
                        : lastY > by ? BlockFace.UP : lastY < by ? BlockFace.DOWN
                        : lastX < bx ? BlockFace.WEST : lastX > bx ? BlockFace.EAST
                        : lastZ < bz ? BlockFace.NORTH : BlockFace.SOUTH;
                return new RayTraceResult(new Vector(x, y, z), block, face);
            }
            lastX = bx;
            lastY = by;
            lastZ = bz;
        }
        return null;
    }

    /**
     * SOURCE_ONLY is treated like NEVER here, so every water or lava block is passed through; on
     * the server that mode stops at source blocks.
     */
    private static boolean isFluid(Block block, FluidCollisionMode mode) {
        String name = block.getType().name();
        boolean fluid = name.equals("WATER") || name.equals("LAVA");
        return fluid && mode != FluidCollisionMode.ALWAYS;
    }

    // ---- potion effects ----

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, false);
    }

    /** Keeps a stronger or longer effect already present unless forced, as the server does. */
    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (effect == null) return false;
        PotionEffect current = effects.get(effect.getType());
        if (!force && current != null && (current.getAmplifier() > effect.getAmplifier()
                || current.getAmplifier() == effect.getAmplifier() && (current.getDuration() == INFINITE
                || effect.getDuration() != INFINITE && current.getDuration() > effect.getDuration()))) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    // ---- other body state ----

    @Override
    public void setArrowsInBody(int count) {
        this.arrowsInBody = Math.max(0, count);
    }

    @Override
    public void setFreezeTicks(int ticks) {
        this.freezeTicks = Math.max(0, ticks);
    }

    public int freezeTicks() {
        return freezeTicks;
    }

    @Override
    public int getMaxFreezeTicks() {
        return 140;
    }
}
