/*
 * Declares lookups of a world's lowest and highest build heights.
 */
package codes.castled.allium.compat;

import org.bukkit.World;

/// World height bridge.
public interface WorldHeightCompat {

    int minHeight(World world);

    int maxHeight(World world);
}
