/*
 * Searches for a random landing spot as a chain of asynchronous attempts that all share one result
 * future. Each attempt picks a column with `candidate`, which may pre-filter by computed biome
 * without loading chunks. It then loads that column's chunk through `AsyncChunks` and, back on the
 * server thread, checks the column with `evaluate`: height band, floor block, biome,
 * `DestinationSafety` and, when a player is given, claims. A failed attempt starts the next one
 * from inside the callback. The future completes with the first spot that passes, or with null
 * once the attempt budget runs out or the player goes offline.
 */
package codes.castled.allium.rtp;

import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.TeleportSettings;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Finds a safe landing spot: sampled columns, a biome filter, and claim-aware
 * candidates. The geometry lives in {@link RtpGeometry}.
 */
final class RtpSearch {

    /** Inset from the world border. */
    static final double BORDER_MARGIN = 8.0D;
    /**
     * Default Y band for the nether when the area sets no min-y or max-y; nether columns are
     * scanned upward inside it instead of read from a heightmap.
     */
    static final int NETHER_MIN_Y = 32;
    static final int NETHER_MAX_Y = 120;

    private final TaskScheduler scheduler;
    private final DestinationSafety safety;
    /**
     * Resolved again on every claim check, so it may yield null, for example when no protection
     * service is registered.
     */
    private final Supplier<ProtectionService> protection;

    RtpSearch(final TaskScheduler scheduler, final DestinationSafety safety,
            final Supplier<ProtectionService> protection) {
        this.scheduler = scheduler;
        this.safety = safety;
        this.protection = protection;
    }

    /** A safe landing spot, or null when every attempt failed or the player left. */
    CompletableFuture<Location> find(final World world, final RtpSettings.Area area,
            final RtpSettings settings, @Nullable final Player player, final TeleportSettings rules,
            final int attempts, @Nullable final Set<String> biomes) {
        final CompletableFuture<Location> result = new CompletableFuture<>();
        attempt(world, area, settings, player, rules, 0, attempts, biomes, result);
        return result;
    }

    private void attempt(final World world, final RtpSettings.Area area, final RtpSettings settings,
            @Nullable final Player player, final TeleportSettings rules, final int tried, final int attempts,
            @Nullable final Set<String> biomes, final CompletableFuture<Location> result) {
        // Completing an already completed future does nothing, so this check is harmless once
        // another path has finished the result.
        if (tried >= attempts || result.isDone()) {
            result.complete(null);
            return;
        }
        // A null column uses up one attempt without loading any chunk; this branch recurses
        // directly on the calling thread.
        final int[] column = candidate(world, area, settings, biomes);
        if (column == null) {
            attempt(world, area, settings, player, rules, tried + 1, attempts, biomes, result);
            return;
        }
        final int bx = column[0];
        final int bz = column[1];
        // `>> 4` turns block coordinates into chunk coordinates and floors negative values, so
        // block -1 is in chunk -1 and block -17 is in chunk -2.
        AsyncChunks.load(world, bx >> 4, bz >> 4, scheduler).whenComplete((chunk, error) -> onServer(() -> {
            // The offline check applies only after a successful load; a failed load falls through
            // with a null spot and moves on to the next attempt.
            if (error == null && player != null && !player.isOnline()) {
                result.complete(null);
                return;
            }
            Location spot = null;
            if (error == null) {
                try {
                    spot = evaluate(world, bx, bz, area, settings, player, rules, biomes);
                } catch (final RuntimeException failed) {
                    spot = null;
                }
            }
            if (spot != null) {
                result.complete(spot);
            } else {
                attempt(world, area, settings, player, rules, tried + 1, attempts, biomes, result);
            }
        }));
    }

    /**
     * The biome pre-filter, checked against the computed biome at sea level in
     * the overworld and at y 64 elsewhere. Up to {@code biome-scan} columns are
     * tried with no chunk loading; {@link #evaluate} checks the biome again at
     * the real spot. Without the probe the first sampled column is used.
     *
     * @return {block x, block z}, or null when the whole budget was rejected
     *         or the sample landed past the border
     */
    @Nullable
    int[] candidate(final World world, final RtpSettings.Area area, final RtpSettings settings,
            @Nullable final Set<String> biomes) {
        // With no configured center the search is centered on the world border, and with no
        // configured max range it uses the module default.
        final WorldBorder border = world.getWorldBorder();
        final Location borderCenter = border.getCenter();
        final double cx = area.centerX() != null ? area.centerX() : borderCenter.getX();
        final double cz = area.centerZ() != null ? area.centerZ() : borderCenter.getZ();
        final double max = area.maxRange() != null ? area.maxRange() : settings.defaultMaxRange();
        // The probe runs only when the server offers `getComputedBiome` and some biome rule is in
        // effect, either a requested set or a non-empty exclusion list.
        final boolean probe = BiomeProbe.available()
                && (biomes != null || !settings.excludedBiomes().isEmpty());
        final int probeY = world.getEnvironment() == World.Environment.NORMAL ? world.getSeaLevel() : 64;
        // With the probe, up to `biomeScan` samples are drawn, and a sample outside the border
        // also uses one up; without it a single sample is drawn, so a sample past the border
        // returns null.
        for (int scan = 0; scan < (probe ? settings.biomeScan() : 1); scan++) {
            final double[] offset = RtpGeometry.offset(area.shape(), area.minRange(), max,
                    ThreadLocalRandom.current());
            final int bx = (int) Math.floor(cx + offset[0]);
            final int bz = (int) Math.floor(cz + offset[1]);
            if (!insideBorder(border, bx + 0.5D, bz + 0.5D)) {
                continue;
            }
            if (probe) {
                final String biome = BiomeProbe.computed(world, bx, probeY, bz);
                // An unknown biome (null) is let through here and is checked again in `evaluate`.
                if (biome != null && !acceptedBiome(biome, settings, biomes)) {
                    continue;
                }
            }
            return new int[]{bx, bz};
        }
        return null;
    }

    /** The requested set when given, otherwise any biome that is not excluded. */
    static boolean acceptedBiome(final String biome, final RtpSettings settings,
            @Nullable final Set<String> biomes) {
        return biomes != null ? biomes.contains(biome) : !settings.excludedBiomes().contains(biome);
    }

    /** Runs immediately on the server thread, otherwise through the scheduler. */
    private void onServer(final Runnable task) {
        if (scheduler.isServerThread()) {
            task.run();
        } else {
            scheduler.runOnServer(task);
        }
    }

    private static boolean insideBorder(final WorldBorder border, final double x, final double z) {
        final Location center = border.getCenter();
        // The test uses the block's center and an 8-block inset: a border of size 1000 centered at
        // 0 gives half 492, so x 491.5 passes and 492.5 fails. A border of 16 or less rejects
        // every column.
        final double half = border.getSize() / 2.0D - BORDER_MARGIN;
        return half > 0.0D && Math.abs(x - center.getX()) <= half && Math.abs(z - center.getZ()) <= half;
    }

    @Nullable
    Location evaluate(final World world, final int bx, final int bz, final RtpSettings.Area area,
            final RtpSettings settings, @Nullable final Player player, final TeleportSettings rules,
            @Nullable final Set<String> biomes) {
        // Guards against the chunk having been unloaded between the load callback and this run.
        if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
            return null;
        }
        final boolean nether = world.getEnvironment() == World.Environment.NETHER;
        // For example, an overworld spanning -64 to 320 with no area limits gives minY -63 and
        // maxY 318.
        final int minY = area.minY() != null ? area.minY() : (nether ? NETHER_MIN_Y : world.getMinHeight() + 1);
        final int maxY = area.maxY() != null ? area.maxY() : (nether ? NETHER_MAX_Y : world.getMaxHeight() - 2);

        // A random facing in [-180, 180) degrees, with pitch level.
        final float yaw = ThreadLocalRandom.current().nextFloat() * 360.0F - 180.0F;
        // The nether, and any area whose max-y caps the column below the default top, needs an
        // upward scan, because the heightmap top could be a roof or sit above the cap.
        final Location spot = nether || (area.maxY() != null && area.maxY() < world.getMaxHeight() - 2)
                ? scanUp(world, bx, bz, minY, maxY, rules, yaw) : surface(world, bx, bz, yaw);
        if (spot == null || spot.getBlockY() < minY || spot.getBlockY() > maxY) {
            return null;
        }
        // The block under the feet is matched against the avoid-blocks patterns by its material
        // name.
        final Block floor = world.getBlockAt(bx, spot.getBlockY() - 1, bz);
        if (RtpGeometry.matches(settings.avoidBlocks(), floor.getType().name())) {
            return null;
        }
        // Normalized the same way as the configured biomes, so the filter compares matching keys.
        final String biome = RtpSettings.biomeKey(world.getBiome(bx, spot.getBlockY(), bz).getKey().getKey());
        if (!acceptedBiome(biome, settings, biomes)) {
            return null;
        }
        if (!safety.safe(spot, rules)) {
            return null;
        }
        // Claims are checked only when a player is given.
        return player != null && !claimFree(player, spot, settings) ? null : spot;
    }

    /** Overworld tops: one heightmap read. */
    @Nullable
    private static Location surface(final World world, final int bx, final int bz, final float yaw) {
        // The heightmap ignores leaves, so a spot can land under a tree canopy rather than on top
        // of it. The spot is one block above the top, centered in the column.
        final int top = world.getHighestBlockYAt(bx, bz, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        if (top < world.getMinHeight()) {
            return null;
        }
        return new Location(world, bx + 0.5D, top + 1, bz + 0.5D, yaw, 0.0F);
    }

    /** The lowest safe spot standing on a solid block, scanning upward. */
    @Nullable
    private Location scanUp(final World world, final int bx, final int bz, final int minY, final int maxY,
            final TeleportSettings rules, final float yaw) {
        // Starting no lower than the world's min height plus one keeps `y - 1` inside the world;
        // the first Y with a non-passable block below that also passes the safety check wins.
        for (int y = Math.max(minY, world.getMinHeight() + 1); y <= maxY; y++) {
            final Location candidate = new Location(world, bx + 0.5D, y, bz + 0.5D, yaw, 0.0F);
            if (!world.getBlockAt(bx, y - 1, bz).isPassable() && safety.safe(candidate, rules)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A spot counts as claim-free when the player could break a block there; with claim avoidance
     * off or no protection service present, every spot passes.
     */
    boolean claimFree(final Player player, final Location spot, final RtpSettings settings) {
        if (!settings.avoidClaims()) {
            return true;
        }
        final ProtectionService service = protection.get();
        return service == null
                || service.checkBlockBreak(player, spot, "rtp", null).allowed();
    }

}
