package codes.castled.allium.compat;

import org.bukkit.entity.Player;

/// Entity health operations that differ across supported Bukkit/Paper APIs.
public interface HealthCompat {

    /**
     * Returns the player's effective maximum health.
     */
    double getMaxHealth(Player player);
}
