/*
 * Supplies one shared, stateless implementation of the entity operations, built once when the
 * class loads and handed back by current() on every call.
 */
package codes.castled.allium.compat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;

/// Provides the entity operations implementation.
public final class EntityCompatProvider {

    private static final EntityCompat INSTANCE = new StandardEntityCompat();

    private EntityCompatProvider() {
    }

    /// Returns the currently installed entity feature implementation.
    public static EntityCompat current() {
        return INSTANCE;
    }

    private static final class StandardEntityCompat implements EntityCompat {

        @Override
        public void clearArrows(LivingEntity entity) {
            entity.setArrowsInBody(0);
        }

        @Override
        public void clearFreeze(LivingEntity entity) {
            entity.setFreezeTicks(0);
        }

        @Override
        public void clearPotionEffects(LivingEntity entity) {
            // The active effects are copied into a new list before the loop, so each removal by
            // type works against a fixed snapshot rather than the collection the entity returned.
            List<PotionEffect> active = new ArrayList<>(entity.getActivePotionEffects());
            for (PotionEffect effect : active) {
                entity.removePotionEffect(effect.getType());
            }
        }
    }
}
