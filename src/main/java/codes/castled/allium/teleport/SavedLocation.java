package codes.castled.allium.teleport;

import java.util.UUID;

/**
 * A stored position: the world by id and by the name it had when saved, and the coordinates and
 * facing. The world name lets a position be shown, or matched to a recreated world, while the
 * world itself is not loaded.
 */
public record SavedLocation(UUID worldId, String worldName, double x, double y, double z, float yaw, float pitch) {
}
