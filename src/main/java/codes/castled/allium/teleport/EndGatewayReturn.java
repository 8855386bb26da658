/*
 * Finds a landing spot in the End for an entity passing through an end gateway. exit reads the
 * gateway's exit location from Paper's gateway teleport events by reflection, with no compile-time
 * dependency on those event classes. resolve works only for End destinations. It searches around
 * that exit, or around the requested destination when the exit is unusable, for a standing spot
 * that DestinationSafety accepts under fixed settings. The search walks block layers in a fixed
 * order and square rings outward on each layer, and returns the first hit.
 */
package codes.castled.allium.teleport;

import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.EndGateway;
import org.bukkit.event.Event;

final class EndGatewayReturn {
    static final String ENTITY_EVENT = "com.destroystokyo.paper.event.entity.EntityTeleportEndGatewayEvent";
    private static final String PLAYER_EVENT = "com.destroystokyo.paper.event.player.PlayerTeleportEndGatewayEvent";
    private static final TeleportSettings SAFE = new TeleportSettings(
            0L, 0.0D, 100L, false, true, false, 0, 0, true, true, true, true, false, Map.of());
    private final DestinationSafety safety;

    EndGatewayReturn(DestinationSafety safety) {
        this.safety = safety;
    }

    /**
     * Matches the event class by name and calls getGateway reflectively. Any other event, a
     * missing method or a failing call yields null rather than an exception.
     */
    static Location exit(Event event) {
        String type = event.getClass().getName();
        if (!type.equals(PLAYER_EVENT) && !type.equals(ENTITY_EVENT)) return null;
        try {
            Object gateway = event.getClass().getMethod("getGateway").invoke(event);
            return gateway instanceof EndGateway end ? end.getExitLocation() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    Optional<Location> resolve(Location destination, Location exit, int maxDistance, int radius) {
        if (destination == null || destination.getWorld() == null
                || destination.getWorld().getEnvironment() != World.Environment.THE_END) return Optional.empty();
        World world = destination.getWorld();
        // The exit is used only if it is in the destination's world and strictly inside the build
        // limits; otherwise the destination itself becomes the search centre.
        Location base = exit != null && world.equals(exit.getWorld())
                && exit.getY() > world.getMinHeight()
                && exit.getY() < world.getMaxHeight() - 1 ? exit : destination;
        if (!Double.isFinite(base.getX()) || !Double.isFinite(base.getY()) || !Double.isFinite(base.getZ())
                || Math.hypot(base.getX(), base.getZ()) > Math.max(0, maxDistance)) return Optional.empty();
        // Radius is clamped to 0..8: 12 gives 8 rings, and 0 checks only the centre column.
        int reach = Math.max(0, Math.min(8, radius));
        Location found = atLevel(base, destination, 0, reach);
        if (found != null) return Optional.of(found);
        // Layers are tried at base level, then 1 to 16 below, then 1 to 3 above, so at most 20
        // layers are searched.
        for (int dy = 1; dy <= 16; dy++) {
            found = atLevel(base, destination, -dy, reach);
            if (found != null) return Optional.of(found);
        }
        for (int dy = 1; dy <= 3; dy++) {
            found = atLevel(base, destination, dy, reach);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private Location atLevel(Location base, Location orientation, int dy, int reach) {
        int y = base.getBlockY() + dy;
        World world = base.getWorld();
        // y must leave room for the floor block below and the head block above within the world's
        // height range.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return null;
        for (int ring = 0; ring <= reach; ring++) for (int dx = -ring; dx <= ring; dx++)
            for (int dz = -ring; dz <= ring; dz++) {
                // Keeps only cells on the ring's border (Chebyshev distance equal to ring), so
                // ring 0 is one cell and ring r is 8r cells, each visited once.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                int x = base.getBlockX() + dx, z = base.getBlockZ() + dz;
                // Cells in unloaded chunks are skipped rather than loaded.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                Material floor = world.getBlockAt(x, y - 1, z).getType();
                if (!floor.isSolid() || floor.name().endsWith("_LEAVES")
                        || portal(world.getBlockAt(x, y, z).getType()) || portal(world.getBlockAt(x, y + 1, z).getType())) continue;
                // Centres the point on the block and copies yaw and pitch from the destination.
                Location point = new Location(world, x + 0.5D, y, z + 0.5D, orientation.getYaw(), orientation.getPitch());
                if (safety.safe(point, SAFE)) return point;
            }
        return null;
    }

    private static boolean portal(Material material) {
        return material == Material.END_GATEWAY || material == Material.END_PORTAL || material == Material.NETHER_PORTAL;
    }
}
