// Stand-in for the Paper API (org.bukkit.profile.PlayerTextures): the skin of a profile.
package org.bukkit.profile;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public interface PlayerTextures {
    @Nullable URL getSkin();
}
