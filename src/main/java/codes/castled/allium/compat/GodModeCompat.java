package codes.castled.allium.compat;

import org.bukkit.entity.Player;

/// God-mode state operations that must not reference version-specific player methods.
public interface GodModeCompat {

    /// Returns whether the player is currently in god mode.
    boolean isGodMode(Player player);

    /// Sets god mode and the corresponding invulnerability state.
    void setGodMode(Player player, boolean enabled);
}
