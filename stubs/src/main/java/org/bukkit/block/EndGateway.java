// Stand-in for the Paper API (org.bukkit.block.EndGateway): an end gateway and where it sends entities.
package org.bukkit.block;

import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

public interface EndGateway extends TileState {
    @Nullable Location getExitLocation();
}
