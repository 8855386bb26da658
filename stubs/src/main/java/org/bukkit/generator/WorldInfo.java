// Stand-in for the Paper API (org.bukkit.generator.WorldInfo): a world's name, id, environment and height range.
package org.bukkit.generator;

import java.util.UUID;

import org.bukkit.World;

public interface WorldInfo {
    String getName();

    UUID getUID();

    World.Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();
}
