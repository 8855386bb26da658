// Stand-in for the Paper API (org.bukkit.block.Skull): a head block and the profile it shows.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

public interface Skull extends TileState {
    @Nullable PlayerProfile getOwnerProfile();

    void setOwnerProfile(@Nullable PlayerProfile profile);
}
