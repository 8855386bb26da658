// Stand-in for the Paper API (org.bukkit.profile.PlayerProfile): a player's name, id and skin textures; implemented by standin.StandinPlayerProfile.
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public interface PlayerProfile extends Cloneable {
    @Nullable UUID getUniqueId();

    @Nullable String getName();

    PlayerTextures getTextures();

    /** Completes with a copy of the profile filled in from the profile service. */
    CompletableFuture<PlayerProfile> update();

    PlayerProfile clone();
}
