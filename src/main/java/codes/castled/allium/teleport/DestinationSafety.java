/*
 * Checks whether a player-sized box (0.6 wide, 1.8 tall) can stand at a location and, if allowed,
 * searches nearby block-centered spots for one that can. resolve first makes sure the needed
 * chunks are loaded, tries the exact point, then sorts candidates by distance and returns the
 * first that safe accepts. safe combines world and border bounds, chunk loading, body clearance,
 * hazards and footing, each gated by a TeleportSettings flag.
 */
package codes.castled.allium.teleport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public final class DestinationSafety {
    private static final int LANDING_SCAN = 16;
    private static final double HALF_WIDTH = 0.3, HEIGHT = 1.8;

    public Optional<Location> resolve(Location requested, TeleportSettings rules) {
        Objects.requireNonNull(rules, "rules");
        if (requested == null || requested.getWorld() == null || !withinWorld(requested)) return Optional.empty();
        World world = requested.getWorld();
        int centerX = requested.getBlockX() >> 4, centerZ = requested.getBlockZ() >> 4;
        int radius = (rules.safety() && rules.adjust() ? rules.radius() : 0) + 1;
        for (int cx = (requested.getBlockX() - radius) >> 4; cx <= (requested.getBlockX() + radius) >> 4; cx++)
            for (int cz = (requested.getBlockZ() - radius) >> 4; cz <= (requested.getBlockZ() + radius) >> 4; cz++) {
                boolean exact = cx == centerX && cz == centerZ;
                // Only the chunk holding the point can fail the whole call. Other chunks within
                // the block radius are loaded only if they were already generated.
                if (!available(world, cx, cz, exact && rules.loadChunk()) && exact) return Optional.empty();
            }
        if (safe(requested, rules)) return Optional.of(requested.clone());
        if (!rules.safety() || !rules.adjust()) return Optional.empty();
        List<Location> candidates = new ArrayList<>();
        // With radius 2 and vertical 1 this yields 5 × 5 × 3 = 75 candidates, each centered in its
        // block column at a whole Y.
        for (int x = -rules.radius(); x <= rules.radius(); x++)
            for (int z = -rules.radius(); z <= rules.radius(); z++)
                for (int y = -rules.vertical(); y <= rules.vertical(); y++)
                    candidates.add(new Location(world, requested.getBlockX() + x + 0.5, requested.getBlockY() + y,
                        requested.getBlockZ() + z + 0.5, requested.getYaw(), requested.getPitch()));
        // Ties in distance go to the lower Y, then the lower X, then the lower Z, so the choice is
        // deterministic.
        candidates.sort(Comparator.comparingDouble((Location l) -> l.distanceSquared(requested))
            .thenComparingDouble(Location::getY).thenComparingDouble(Location::getX).thenComparingDouble(Location::getZ));
        return candidates.stream().filter(candidate -> safe(candidate, rules)).findFirst();
    }

    /**
     * Already loaded chunks pass. A chunk not eligible for loading passes only if it was
     * generated, and a load that throws counts as unavailable.
     */
    private static boolean available(World world, int cx, int cz, boolean eligible) {
        if (world.isChunkLoaded(cx, cz)) return true;
        if (!eligible && !world.isChunkGenerated(cx, cz)) return false;
        try { world.getChunkAt(cx, cz); } catch (RuntimeException failure) { return false; }
        return world.isChunkLoaded(cx, cz);
    }

    /**
     * True only when chunk loading is disabled and the point's chunk is neither loaded nor
     * generated.
     */
    public boolean ungenerated(Location requested, TeleportSettings rules) {
        World world = requested == null ? null : requested.getWorld();
        if (world == null || rules.loadChunk()) return false;
        int cx = requested.getBlockX() >> 4, cz = requested.getBlockZ() >> 4;
        return !world.isChunkLoaded(cx, cz) && !world.isChunkGenerated(cx, cz);
    }

    public boolean safe(Location point, TeleportSettings rules) {
        if (point == null || point.getWorld() == null || !withinWorld(point)) return false;
        World world = point.getWorld();
        // nextDown keeps an edge that lies exactly on a block boundary out of the next block. For
        // example, x = 10.7 spans 10.4 to 11.0 and covers only column 10, while x = 10.8 covers
        // columns 10 and 11.
        int minX = floor(point.getX() - HALF_WIDTH), maxX = floor(Math.nextDown(point.getX() + HALF_WIDTH));
        int minZ = floor(point.getZ() - HALF_WIDTH), maxZ = floor(Math.nextDown(point.getZ() + HALF_WIDTH));
        // Chunks are never loaded here, so an unloaded column fails even with safety off.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
        if (!rules.safety()) return true;
        // Feet at Y 64 give top 65, which is two blocks; feet at 64.5 give top 66.
        int feet = point.getBlockY(), top = floor(Math.nextDown(point.getY() + HEIGHT));
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            for (int y = feet; y <= top; y++) {
                Block block = world.getBlockAt(x, y, z);
                if (rules.suffocation() && !block.isPassable()) return false;
                if (rules.lava() && danger(block.getType())) return false;
            }
            int floorY = feet - 1;
            // Below the world floor there is no block to stand on. That fails if falls or voids
            // are guarded and is otherwise ignored.
            if (floorY < world.getMinHeight()) { if (rules.falls() || rules.voids()) return false; continue; }
            Block floor = world.getBlockAt(x, floorY, z);
            if (rules.lava() && danger(floor.getType())) return false;
            boolean supported = sturdy(world, x, floorY, z, floor) || floor.getType() == Material.WATER;
            if (supported) continue;
            if (rules.falls()) return false;
            // Unsupported footing already failed if falls are guarded. With only voids guarded, a
            // landing within LANDING_SCAN blocks is enough.
            if (rules.voids() && !landingBelow(world, x, floorY, z, floor, rules)) return false;
        }
        return true;
    }

    /**
     * Scans down from the floor block for at most LANDING_SCAN blocks, stopping at the world
     * bottom. A hazard or a solid block without a full top fails, sturdy ground or water succeeds,
     * and passable blocks are skipped.
     */
    private static boolean landingBelow(World world, int x, int floorY, int z, Block floor, TeleportSettings rules) {
        for (int distance = 0; distance < LANDING_SCAN && floorY - distance >= world.getMinHeight(); distance++) {
            int y = floorY - distance;
            Block block = distance == 0 ? floor : world.getBlockAt(x, y, z);
            if (rules.lava() && danger(block.getType())) return false;
            if (sturdy(world, x, y, z, block) || block.getType() == Material.WATER) return true;
            if (!block.isPassable()) return false;
        }
        return false;
    }
    /**
     * A full, solid top face counts as support. A block with gravity also needs a gravity-free
     * solid block within LANDING_SCAN beneath its stack, and a gap or hazard under it fails.
     */
    private static boolean sturdy(World world, int x, int y, int z, Block block) {
        if (block.isPassable() || !block.getBlockData().isFaceSturdy(BlockFace.UP, BlockSupport.FULL)) return false;
        if (!block.getType().hasGravity()) return true;
        for (int distance = 1; distance <= LANDING_SCAN && y - distance >= world.getMinHeight(); distance++) {
            Block below = world.getBlockAt(x, y - distance, z);
            if (below.isPassable() || danger(below.getType())) return false;
            if (!below.getType().hasGravity()) return true;
        }
        return false;
    }
    /**
     * Rejects non-finite values, X or Z past fixed bounds, a body reaching below the minimum or
     * above the maximum height, and a border whose radius is not positive and finite. The hitbox
     * must sit inside the border square, and each of its four corners must pass isInside at the
     * point's Y.
     */
    private static boolean withinWorld(Location point) {
        if (!finite(point)) return false;
        if (point.getX() < MIN || point.getX() > MAX || point.getZ() < MIN || point.getZ() > MAX) return false;
        World world = point.getWorld();
        if (point.getY() < world.getMinHeight() || point.getY() + HEIGHT > world.getMaxHeight()) return false;
        WorldBorder border = world.getWorldBorder();
        Location center = border.getCenter();
        double radius = border.getSize() / 2;
        if (center == null || !finite(center) || !Double.isFinite(radius) || radius <= 0) return false;
        if (point.getX() - HALF_WIDTH < center.getX() - radius || point.getX() + HALF_WIDTH > center.getX() + radius
                || point.getZ() - HALF_WIDTH < center.getZ() - radius
                || point.getZ() + HALF_WIDTH > center.getZ() + radius) return false;
        for (double x : new double[]{point.getX() - HALF_WIDTH, point.getX() + HALF_WIDTH})
            for (double z : new double[]{point.getZ() - HALF_WIDTH, point.getZ() + HALF_WIDTH})
                if (!border.isInside(new Location(world, x, point.getY(), z))) return false;
        return true;
    }
    /**
     * danger covers the blocks the lava flag guards against, including fire, magma, cactus,
     * campfires and powder snow.
     */
    private static int floor(double value){return (int)Math.floor(value);} private static boolean danger(Material material){return switch(material){case LAVA,FIRE,SOUL_FIRE,MAGMA_BLOCK,CACTUS,CAMPFIRE,SOUL_CAMPFIRE,POWDER_SNOW->true;default->false;};}
    private static boolean finite(Location location){return Double.isFinite(location.getX())&&Double.isFinite(location.getY())&&Double.isFinite(location.getZ())&&Float.isFinite(location.getYaw())&&Float.isFinite(location.getPitch());}
    private static final double MIN=-2_147_483_632d,MAX=2_147_483_631d;
}
