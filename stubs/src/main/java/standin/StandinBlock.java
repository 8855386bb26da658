// Stand-in server part (not Paper API): a block position in a StandinWorld; reads and writes go to the world.
package standin;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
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
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // The applyPhysics argument is ignored here and no neighbour updates run. On the server,
        // neighbours are updated when it is true.
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        if (type != getType()) world.place(x, y, z, StandinBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.place(x, y, z, ((StandinBlockData) data).clone());
    }

    @Override
    public BlockState getState() {
        StandinBlockState tile = world.tileAt(x, y, z);
        return tile != null ? tile.snapshot() : StandinBlockState.create(world, x, y, z, world.dataAt(x, y, z).clone());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StandinBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /**
     * Passability is taken from the material's isSolid here. The server instead checks whether the
     * block's collision shape is empty.
     */
    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public boolean isSolid() {
        return getType().isSolid();
    }

    /** Air afterwards; what a broken block gives is dropped at its centre (stone gives cobblestone, grass dirt; leaves, air, liquids and bedrock nothing). */
    @Override
    public boolean breakNaturally(ItemStack tool) {
        // The tool is ignored and the drop comes from this fixed table. The server rolls the
        // block's loot table with the tool, so drops that depend on the tool or on silk touch
        // differ.
        Material type = getType();
        if (type.isAir() || isLiquid() || type == Material.BEDROCK || type == Material.BARRIER) return false;
        Material drop = switch (type) {
            case STONE -> Material.COBBLESTONE;
            case GRASS_BLOCK, PODZOL, MYCELIUM -> Material.DIRT;
            case SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, FIRE, SOUL_FIRE, GLASS, GLASS_PANE, ICE -> null;
            default -> type.name().endsWith("_LEAVES") || !type.isItem() ? null : type;
        };
        StandinBlockState tile = world.tileAt(x, y, z);
        if (tile instanceof StandinBlockState.ContainerState container) {
            for (ItemStack item : container.getSnapshotInventory().getContents()) {
                if (item != null && !item.getType().isAir()) world.dropItemNaturally(center(), item);
            }
        }
        world.place(x, y, z, StandinBlockData.of(Material.AIR));
        if (drop != null) world.dropItemNaturally(center(), new ItemStack(drop));
        return true;
    }

    private Location center() {
        return new Location(world, x + 0.5, y + 0.5, z + 0.5);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
