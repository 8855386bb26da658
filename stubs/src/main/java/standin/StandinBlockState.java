// Stand-in server part (not Paper API): block states: a snapshot of a block's data, and the tile kinds (sign, containers, spawner, head, banner, gateway) with their contents.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Banner;
import org.bukkit.block.BlastFurnace;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.EndGateway;
import org.bukkit.block.Furnace;
import org.bukkit.block.Lidded;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.Smoker;
import org.bukkit.block.TileState;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

public class StandinBlockState implements BlockState {
    /** Null for a state that belongs to no world (an item's BlockStateMeta). */
    final @Nullable StandinWorld world;
    final int x;
    final int y;
    final int z;
    /** The type the block had when the snapshot was taken; update without force needs it unchanged. */
    private final Material original;
    private StandinBlockData data;

    StandinBlockState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.original = data.getMaterial();
    }

    /** A state of the kind the material's block has: a tile kind or a plain snapshot. */
    static StandinBlockState create(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
        // Tile kinds not matched below, such as beacons, jukeboxes or lecterns, get a plain
        // snapshot here, although the server gives them tile states.
        String n = data.getMaterial().name();
        if (n.endsWith("_SIGN")) return new SignState(world, x, y, z, data);
        if (n.endsWith("SHULKER_BOX") || n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL")) {
            return new LiddedContainerState(world, x, y, z, data, 27);
        }
        switch (n) {
            case "HOPPER":
            case "BREWING_STAND":
                return n.equals("HOPPER") ? new ContainerState(world, x, y, z, data, 5) : new BrewingStandState(world, x, y, z, data);
            case "DROPPER":
            case "DISPENSER":
                return new ContainerState(world, x, y, z, data, 9);
            case "FURNACE":
                return new FurnaceState(world, x, y, z, data);
            case "BLAST_FURNACE":
                return new BlastFurnaceState(world, x, y, z, data);
            case "SMOKER":
                return new SmokerState(world, x, y, z, data);
            case "SPAWNER":
                return new SpawnerState(world, x, y, z, data);
            case "END_GATEWAY":
                return new EndGatewayState(world, x, y, z, data);
            case "ENDER_CHEST":
                return new EnderChestState(world, x, y, z, data);
            default:
                break;
        }
        if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) return new SkullState(world, x, y, z, data);
        if (n.endsWith("_BANNER")) return new BannerState(world, x, y, z, data);
        return new StandinBlockState(world, x, y, z, data);
    }

    /** Whether blocks of this material carry tile data that the world keeps. */
    static boolean isTile(Material material) {
        return create(null, 0, 0, 0, StandinBlockData.of(material)) instanceof TileBase;
    }

    /** A state belonging to no world, for an item's block-state meta (shulker box contents, spawner settings). */
    public static BlockState detached(Material material) {
        return create(null, 0, 0, 0, StandinBlockData.of(material));
    }

    @Override
    public Block getBlock() {
        return requireWorld().getBlockAt(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public void setType(Material type) {
        if (type != data.getMaterial()) data = StandinBlockData.of(type);
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        this.data = ((StandinBlockData) data).clone();
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // The applyPhysics argument is ignored, so no neighbour updates run as they would on the
        // server.
        StandinWorld w = requireWorld();
        if (!force && w.dataAt(x, y, z).getMaterial() != original) return false;
        w.place(x, y, z, data.clone());
        if (this instanceof TileBase tile && w.tileAt(x, y, z) instanceof TileBase live && live.getClass() == tile.getClass()) {
            tile.writeTo(live);
        }
        return true;
    }

    private StandinWorld requireWorld() {
        if (world == null) throw new IllegalStateException("The state is not placed in a world");
        return world;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + data.getAsString() + " at " + x + "," + y + "," + z + "}";
    }

    /** A copy of the world's live tile, as getState gives it. */
    StandinBlockState snapshot() {
        if (this instanceof TileBase tile) {
            StandinBlockState copy = create(world, x, y, z, data.clone());
            ((TileBase) copy).readFrom(tile);
            return copy;
        }
        return new StandinBlockState(world, x, y, z, data.clone());
    }

    /** Tile blocks: a persistent data container and, per kind, contents copied between snapshot and world. */
    abstract static class TileBase extends StandinBlockState implements TileState {
        private StandinPersistentDataContainer pdc = new StandinPersistentDataContainer();

        TileBase(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return pdc;
        }

        /** Copies this kind's contents from the other state of the same kind. */
        void readFrom(TileBase other) {
            pdc = other.pdc.copy();
        }

        /** Writes this snapshot's contents to the live tile. */
        void writeTo(TileBase live) {
            live.readFrom(this);
        }
    }

    public static final class SignState extends TileBase implements Sign {
        private final SideState front = new SideState();
        private final SideState back = new SideState();
        private boolean waxed;

        SignState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        public SignSide getSide(Side side) {
            return side == Side.BACK ? back : front;
        }

        @Override
        public boolean isWaxed() {
            return waxed;
        }

        @Override
        public void setWaxed(boolean waxed) {
            this.waxed = waxed;
        }

        @Override
        void readFrom(TileBase other) {
            super.readFrom(other);
            SignState sign = (SignState) other;
            front.copy(sign.front);
            back.copy(sign.back);
            waxed = sign.waxed;
        }
    }

    static final class SideState implements SignSide {
        private final String[] lines = {"", "", "", ""};
        private @Nullable DyeColor color = DyeColor.BLACK;
        private boolean glowing;

        void copy(SideState other) {
            System.arraycopy(other.lines, 0, lines, 0, 4);
            color = other.color;
            glowing = other.glowing;
        }

        @Override
        public String[] getLines() {
            return lines.clone();
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? "" : line;
        }

        @Override
        public @Nullable DyeColor getColor() {
            return color;
        }

        @Override
        public void setColor(@Nullable DyeColor color) {
            this.color = color;
        }

        @Override
        public boolean isGlowingText() {
            return glowing;
        }

        @Override
        public void setGlowingText(boolean glowing) {
            this.glowing = glowing;
        }
    }

    /** A block inventory: the live tile holds the block's inventory, a snapshot its own copy until update. */
    public static class ContainerState extends TileBase implements Container {
        private final Inventory inventory;
        private @Nullable String customName;

        ContainerState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data, int size) {
            super(world, x, y, z, data);
            this.inventory = new StandinInventory(this, size, defaultTitle(data.getMaterial()));
        }

        private static String defaultTitle(Material material) {
            String[] words = material.name().toLowerCase(java.util.Locale.ROOT).split("_");
            StringBuilder out = new StringBuilder();
            for (String word : words) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return out.toString();
        }

        @Override
        public Inventory getInventory() {
            if (world != null && world.tileAt(x, y, z) instanceof ContainerState live && live != this
                    && live.getClass() == getClass()) {
                return live.inventory;
            }
            return inventory;
        }

        @Override
        public Inventory getSnapshotInventory() {
            return inventory;
        }

        @Override
        public @Nullable String getCustomName() {
            return customName;
        }

        @Override
        public void setCustomName(@Nullable String name) {
            this.customName = name;
        }

        @Override
        void readFrom(TileBase other) {
            super.readFrom(other);
            ContainerState container = (ContainerState) other;
            ItemStack[] contents = container.inventory.getContents();
            ItemStack[] copy = new ItemStack[contents.length];
            for (int i = 0; i < contents.length; i++) copy[i] = contents[i] == null ? null : contents[i].clone();
            inventory.setContents(Arrays.copyOf(copy, inventory.getSize()));
            customName = container.customName;
        }
    }

    static final class LiddedContainerState extends ContainerState implements Lidded {
        private boolean open;

        LiddedContainerState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data, int size) {
            super(world, x, y, z, data, size);
        }

        @Override
        public void open() {
            // Only a flag is set here. On the server the lid is shown open to players until close
            // is called.
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }
    }

    static class FurnaceState extends ContainerState implements Furnace {
        FurnaceState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data, 3);
        }
    }

    static final class BlastFurnaceState extends FurnaceState implements BlastFurnace {
        BlastFurnaceState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }
    }

    static final class SmokerState extends FurnaceState implements Smoker {
        SmokerState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }
    }

    static final class BrewingStandState extends ContainerState implements BrewingStand {
        BrewingStandState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data, 5);
        }
    }

    static final class EnderChestState extends TileBase implements Lidded {
        private boolean open;

        EnderChestState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }
    }

    static final class SpawnerState extends TileBase implements CreatureSpawner {
        private @Nullable EntityType spawnedType;
        private int delay = 20;
        private int minSpawnDelay = 200;
        private int maxSpawnDelay = 800;
        private int spawnCount = 4;
        private int maxNearbyEntities = 6;
        private int requiredPlayerRange = 16;
        private int spawnRange = 4;

        SpawnerState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        void readFrom(TileBase other) {
            super.readFrom(other);
            SpawnerState s = (SpawnerState) other;
            spawnedType = s.spawnedType;
            delay = s.delay;
            minSpawnDelay = s.minSpawnDelay;
            maxSpawnDelay = s.maxSpawnDelay;
            spawnCount = s.spawnCount;
            maxNearbyEntities = s.maxNearbyEntities;
            requiredPlayerRange = s.requiredPlayerRange;
            spawnRange = s.spawnRange;
        }

        @Override
        public @Nullable EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(@Nullable EntityType type) {
            this.spawnedType = type;
        }

        @Override
        public int getDelay() {
            return delay;
        }

        @Override
        public void setDelay(int delay) {
            this.delay = delay;
        }

        @Override
        public int getMinSpawnDelay() {
            return minSpawnDelay;
        }

        /** As on a server: the minimum may not exceed the maximum. */
        @Override
        public void setMinSpawnDelay(int delay) {
            if (delay > maxSpawnDelay) throw new IllegalArgumentException("Minimum Spawn Delay must be less than or equal to Maximum Spawn Delay");
            this.minSpawnDelay = delay;
        }

        @Override
        public int getMaxSpawnDelay() {
            return maxSpawnDelay;
        }

        @Override
        public void setMaxSpawnDelay(int delay) {
            if (delay <= 0) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than 0.");
            if (delay < minSpawnDelay) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than or equal to Minimum Spawn Delay");
            this.maxSpawnDelay = delay;
        }

        @Override
        public int getSpawnCount() {
            return spawnCount;
        }

        @Override
        public void setSpawnCount(int count) {
            if (count < 0) throw new IllegalArgumentException("Spawn count must be greater than or equal to 0");
            this.spawnCount = count;
        }

        @Override
        public int getMaxNearbyEntities() {
            return maxNearbyEntities;
        }

        @Override
        public void setMaxNearbyEntities(int count) {
            this.maxNearbyEntities = count;
        }

        @Override
        public int getRequiredPlayerRange() {
            return requiredPlayerRange;
        }

        @Override
        public void setRequiredPlayerRange(int range) {
            this.requiredPlayerRange = range;
        }

        @Override
        public int getSpawnRange() {
            return spawnRange;
        }

        @Override
        public void setSpawnRange(int range) {
            this.spawnRange = range;
        }
    }

    static final class SkullState extends TileBase implements Skull {
        private @Nullable PlayerProfile profile;

        SkullState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        void readFrom(TileBase other) {
            super.readFrom(other);
            profile = ((SkullState) other).profile;
        }

        @Override
        public @Nullable PlayerProfile getOwnerProfile() {
            return profile == null ? null : profile.clone();
        }

        @Override
        public void setOwnerProfile(@Nullable PlayerProfile profile) {
            this.profile = profile == null ? null : profile.clone();
        }
    }

    static final class BannerState extends TileBase implements Banner {
        private List<Pattern> patterns = new ArrayList<>();

        BannerState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        void readFrom(TileBase other) {
            super.readFrom(other);
            patterns = new ArrayList<>(((BannerState) other).patterns);
        }

        @Override
        public List<Pattern> getPatterns() {
            return new ArrayList<>(patterns);
        }

        @Override
        public void setPatterns(List<Pattern> patterns) {
            this.patterns = new ArrayList<>(patterns);
        }
    }

    static final class EndGatewayState extends TileBase implements EndGateway {
        private @Nullable Location exit;

        EndGatewayState(@Nullable StandinWorld world, int x, int y, int z, StandinBlockData data) {
            super(world, x, y, z, data);
        }

        @Override
        void readFrom(TileBase other) {
            super.readFrom(other);
            Location e = ((EndGatewayState) other).exit;
            exit = e == null ? null : e.clone();
        }

        @Override
        public @Nullable Location getExitLocation() {
            return exit == null ? null : exit.clone();
        }
    }
}
