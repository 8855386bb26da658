/*
 * Answers BlockView queries from a live Bukkit world, returning null wherever the containing chunk
 * isn't loaded, without loading it.
 */
package codes.castled.allium.tool.felltree;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.jetbrains.annotations.Nullable;

public final class BukkitBlockView implements BlockView {
    private final World world;

    public BukkitBlockView(World world) {
        this.world = Objects.requireNonNull(world, "world");
    }

    @Override
    public @Nullable String material(int x, int y, int z) {
        // Shifting x and z right by 4 gives chunk coordinates and floors negatives too, so -1 maps
        // to chunk -1.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // Heights outside the world read as air rather than null, so callers see them as empty,
        // not unknown.
        if (y < minY() || y > maxY()) return "air";
        Block block = world.getBlockAt(x, y, z);
        return block.getType().name().toLowerCase(Locale.ROOT);
    }

    @Override
    public @Nullable Leaf leaf(int x, int y, int z) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        if (y < minY() || y > maxY()) return null;
        Block block = world.getBlockAt(x, y, z);
        BlockData data = block.getBlockData();
        // Only leaf blocks yield a Leaf; other blocks and out-of-range heights give null.
        if (data instanceof Leaves leaves) {
            return new Leaf(leaves.isPersistent(), leaves.getDistance());
        }
        return null;
    }

    @Override
    public int minY() {
        return world.getMinHeight();
    }

    @Override
    public int maxY() {
        return world.getMaxHeight();
    }
}
