// Stand-in host (standin.StandinMob): a mob held in memory with every trait the code sets (age, taming, colours, sizes, variants); no AI.
package standin;

import java.util.UUID;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mob;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Villager;

/**
 * The concrete mob kinds in {@link StandinEntities} extend this class and name their interface;
 * the trait setters live here once, and each kind exposes only those its interface declares.
 */
public class StandinMob extends StandinLivingEntity implements Mob {
    private LivingEntity target;
    private boolean baby;
    private boolean tamed;
    private OfflinePlayer owner;
    private boolean angry;
    private DyeColor collarColor;
    private DyeColor color;
    private boolean saddled;
    private int size = 1;
    private boolean powered;
    private boolean screaming;
    private boolean patrolLeader;
    private BlockData carriedBlock;
    private Object variant;

    public StandinMob(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    // ---- Ageable / Zombie ----

    public void setBaby() {
        baby = true;
    }

    public void setAdult() {
        baby = false;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public boolean baby() {
        return baby;
    }

    // ---- Tameable ----

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
        if (!tamed) owner = null;
    }

    public OfflinePlayer getOwner() {
        return owner;
    }

    /** Setting an owner tames the animal, as on the server. */
    public void setOwner(OfflinePlayer owner) {
        // A null owner leaves the animal tamed here, while the server also untames it.
        this.owner = owner;
        if (owner != null) tamed = true;
    }

    // ---- kind-specific traits ----

    public void setAngry(boolean angry) {
        this.angry = angry;
    }

    public boolean angry() {
        return angry;
    }

    public void setCollarColor(DyeColor color) {
        this.collarColor = color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public DyeColor color() {
        return color;
    }

    public void setSaddle(boolean saddled) {
        this.saddled = saddled;
    }

    public void setSize(int size) {
        // The size is stored as given, while the server clamps a slime's size to 1 through 127.
        this.size = size;
    }

    public int size() {
        return size;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public boolean powered() {
        return powered;
    }

    public void setScreaming(boolean screaming) {
        this.screaming = screaming;
    }

    public boolean screaming() {
        return screaming;
    }

    public void setPatrolLeader(boolean leader) {
        this.patrolLeader = leader;
    }

    public BlockData getCarriedBlock() {
        return carriedBlock;
    }

    public void setCarriedBlock(BlockData blockData) {
        this.carriedBlock = blockData;
    }

    // The variant-like traits share one slot: a mob has at most one of these kinds.

    public void setVariant(Parrot.Variant variant) {
        this.variant = variant;
    }

    public void setVariant(Axolotl.Variant variant) {
        this.variant = variant;
    }

    public void setVariant(MushroomCow.Variant variant) {
        this.variant = variant;
    }

    public void setFoxType(Fox.Type type) {
        this.variant = type;
    }

    public void setRabbitType(Rabbit.Type type) {
        this.variant = type;
    }

    public void setMainGene(Panda.Gene gene) {
        this.variant = gene;
    }

    public void setColor(Llama.Color color) {
        this.variant = color;
    }

    public void setColor(Horse.Color color) {
        this.variant = color;
    }

    public void setProfession(Villager.Profession profession) {
        this.variant = profession;
    }

    /** The variant, coat, gene, colour or profession last set, or null. */
    public Object variant() {
        return variant;
    }
}
