/*
 * Reports a player's maximum health by resolving the max-health attribute once, when the inner
 * class initializes, and then reading that attribute's value for each player. The lookup tries the
 * attribute registry under two key spellings, then two enum constant names, so it can work across
 * server APIs that name the attribute differently.
 */
package codes.castled.allium.compat;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/// Provides the entity health operations implementation.
public final class HealthCompatProvider {

    private static final HealthCompat INSTANCE = new StandardHealthCompat();

    private HealthCompatProvider() {
    }

    /// Returns the currently installed entity-health implementation.
    public static HealthCompat current() {
        return INSTANCE;
    }

    private static final class StandardHealthCompat implements HealthCompat {

        private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();

        private static Attribute resolveMaxHealthAttribute() {
            try {
                // Any Throwable is caught so that a missing registry or a linkage error falls
                // through to the next lookup instead of stopping class initialization.
                Attribute byKey = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
                if (byKey != null) {
                    return byKey;
                }
            } catch (Throwable ignored) {
            }
            try {
                Attribute byLegacyKey = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.max_health"));
                if (byLegacyKey != null) {
                    return byLegacyKey;
                }
            } catch (Throwable ignored) {
            }
            try {
                // These are the last resorts, by constant name; the second valueOf is not caught,
                // so its exception leaves the static initializer.
                return Attribute.valueOf("GENERIC_MAX_HEALTH");
            } catch (IllegalArgumentException ignored) {
                return Attribute.valueOf("MAX_HEALTH");
            }
        }

        @Override
        public double getMaxHealth(Player player) {
            if (MAX_HEALTH_ATTRIBUTE != null) {
                AttributeInstance instance = player.getAttribute(MAX_HEALTH_ATTRIBUTE);
                if (instance != null) {
                    return instance.getValue();
                }
            }
            // A fixed 20.0 is returned when no attribute was resolved or the player has no
            // instance of it.
            return 20.0D;
        }
    }
}
