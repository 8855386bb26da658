package codes.castled.allium.compat;

import org.bukkit.entity.LivingEntity;

/// Version-specific entity feature operations.
public interface EntityCompat {

    /// Removes arrows currently stuck in an entity.
    void clearArrows(LivingEntity entity);

    /// Resets the visual/freeze timer used by powder snow.
    void clearFreeze(LivingEntity entity);

    /// Removes every active potion effect.
    void clearPotionEffects(LivingEntity entity);
}
