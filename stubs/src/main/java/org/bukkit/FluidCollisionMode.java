// Stand-in for the Paper API (org.bukkit.FluidCollisionMode): whether ray traces stop at fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
