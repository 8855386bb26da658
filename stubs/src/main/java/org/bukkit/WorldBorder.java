// Stand-in for the Paper API (org.bukkit.WorldBorder): a world's square border, implemented by standin.StandinWorldBorder.
package org.bukkit;

public interface WorldBorder {
    Location getCenter();

    /** Full side length in blocks. */
    double getSize();

    boolean isInside(Location location);
}
