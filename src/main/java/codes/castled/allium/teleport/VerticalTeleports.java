package codes.castled.allium.teleport;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Finds the two vertical teleport destinations in the player's block column. A spot is usable only if
 * the player's two-block body fits in free, non-liquid, non-hazardous cells over solid ground.
 *
 * <ul>
 * <li>{@code /top} scans downward from the top of the column (or from below the logical height in a
 * dimension with a ceiling) and also accepts water as ground.</li>
 * <li>{@code /bottom} scans upward from the world floor up to the player's feet.</li>
 * </ul>
 *
 * Hazardous blocks are never valid ground, nor valid cells for the feet or head.
 */
public final class VerticalTeleports {

    /** Allows {@code /top} to reach above the logical height in a dimension with a ceiling. */
    public static final String PERMISSION_ROOF = "allium.top.roof";

    /** Materials never used as ground or as the cells a player is placed in. */
    private static final Set<Material> HAZARDS = Set.of(
            Material.MAGMA_BLOCK, Material.CACTUS, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.FIRE, Material.SOUL_FIRE, Material.COBWEB, Material.SWEET_BERRY_BUSH,
            Material.POWDER_SNOW, Material.LAVA, Material.WITHER_ROSE);

    private VerticalTeleports() {
    }

    /** Read access to a column, separated from {@link World}. */
    interface Column {
        /**
         * Solid block that can be stood on and is not a hazard; false outside the world's height
         * range.
         */
        boolean ground(int y);

        /**
         * Passable, non-liquid, non-hazard cell that can hold part of the player's body; false
         * outside the height range.
         */
        boolean space(int y);

        /** True where the block is water, which {@link #highest} accepts as a landing surface. */
        default boolean water(int y) {
            return false;
        }
    }

    /**
     * Scans {@code [minY, fromY]} downward for the highest ground or water block with two free cells
     * above it, and returns the feet position one block above it.
     */
    static OptionalInt highest(Column column, int fromY, int minY) {
        // Scans downward inclusively, so the first match is the highest one. Checks at ground+1
        // and ground+2 that pass the build limit return false rather than failing.
        for (int ground = fromY; ground >= minY; ground--) {
            if ((column.ground(ground) || column.water(ground)) && column.space(ground + 1)
                    && column.space(ground + 2)) {
                return OptionalInt.of(ground + 1);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Scans upward from {@code minY} for the lowest ground block with two free cells above it whose
     * feet position stays below {@code exclusiveMaxY}, and returns that feet position.
     */
    static OptionalInt lowest(Column column, int minY, int exclusiveMaxY) {
        // The bound keeps the returned feet position (feet + 1) below exclusiveMaxY. Starting from
        // player feet at Y=64, the highest possible result is 63.
        for (int feet = minY; feet + 1 < exclusiveMaxY; feet++) {
            if (column.ground(feet) && column.space(feet + 1) && column.space(feet + 2)) {
                return OptionalInt.of(feet + 1);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Highest standing space in the player's column. In a dimension with a ceiling, players without
     * {@link #PERMISSION_ROOF} are kept below the logical height.
     */
    public static Optional<Location> top(Player player) {
        Location from = player.getLocation();
        World world = from.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        // Leave room below the build limit for the ground block and a two-block body.
        int scanLimit = world.getMaxHeight() - 3;
        int top;
        if (world.hasCeiling() && !player.hasPermission(PERMISSION_ROOF)) {
            // Stay below the dimension's logical height.
            top = Math.min(scanLimit, world.getLogicalHeight() - 3);
        } else {
            // Start from the highest block of the column by either heightmap.
            int surface = Math.max(
                    world.getHighestBlockYAt(from.getBlockX(), from.getBlockZ()),
                    world.getHighestBlockYAt(from.getBlockX(), from.getBlockZ(), HeightMap.WORLD_SURFACE));
            // The larger of the two heightmaps is used, so a top block that only one heightmap
            // sees is still found.
            top = Math.min(scanLimit, surface);
        }
        return at(from, highest(column(world, from), top, world.getMinHeight()));
    }

    /** Lowest standing space in the player's column below the player's feet, scanning up from the world floor. */
    public static Optional<Location> bottom(Player player) {
        Location from = player.getLocation();
        World world = from.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        // The player's own feet Y is the exclusive upper bound, so the result is always strictly
        // below the player.
        return at(from, lowest(column(world, from), world.getMinHeight(), from.getBlockY()));
    }

    /** Binds the scans to the player's block column. */
    private static Column column(World world, Location from) {
        int x = from.getBlockX();
        int z = from.getBlockZ();
        return new Column() {
            @Override
            public boolean ground(int y) {
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    return false;
                }
                Material type = world.getBlockAt(x, y, z).getType();
                return type.isSolid() && !HAZARDS.contains(type);
            }

            @Override
            public boolean water(int y) {
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    return false;
                }
                return world.getBlockAt(x, y, z).getType() == Material.WATER;
            }

            @Override
            public boolean space(int y) {
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    return false;
                }
                Block block = world.getBlockAt(x, y, z);
                return block.isPassable() && !block.isLiquid() && !HAZARDS.contains(block.getType());
            }
        };
    }

    /** Centered on the player's column with the player's own heading, so the move reads as vertical only. */
    private static Optional<Location> at(Location from, OptionalInt feetY) {
        if (feetY.isEmpty()) {
            return Optional.empty();
        }
        // The block's X and Z get +0.5 so the destination is the centre of the block column, and
        // yaw and pitch come from the player.
        Location destination = new Location(from.getWorld(), from.getBlockX() + 0.5, feetY.getAsInt(),
                from.getBlockZ() + 0.5, from.getYaw(), from.getPitch());
        return Optional.of(destination);
    }
}
