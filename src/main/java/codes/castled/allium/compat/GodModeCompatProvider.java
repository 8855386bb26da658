/*
 * Keeps god mode as an integer flag in each player's persistent data under a plugin-namespaced
 * "godmode" key, and mirrors it onto the player's invulnerable state. init must run before
 * current(); until then current() throws IllegalStateException, and a later init replaces the
 * installed implementation.
 */
package codes.castled.allium.compat;

import codes.castled.allium.PluginStart;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/// Provides god-mode operations once the plugin has initialized it.
public final class GodModeCompatProvider {

    /**
     * Volatile, so an implementation installed by init is visible to threads that call current()
     * afterwards.
     */
    private static volatile GodModeCompat current;

    private GodModeCompatProvider() {
    }

    /// Installs the plugin-backed implementation during startup.
    public static void init(PluginStart pluginInstance) {
        current = new StandardGodModeCompat(pluginInstance);
    }

    /// Returns the installed god-mode implementation.
    public static GodModeCompat current() {
        // The field is read once into a local, so the null check and the return use the same
        // value.
        GodModeCompat selected = current;
        if (selected == null) {
            throw new IllegalStateException("GodModeCompatProvider has not been initialized");
        }
        return selected;
    }

    private static final class StandardGodModeCompat implements GodModeCompat {

        private final NamespacedKey godModeKey;

        StandardGodModeCompat(PluginStart plugin) {
            this.godModeKey = new NamespacedKey(plugin, "godmode");
        }

        @Override
        public boolean isGodMode(Player player) {
            Integer val = player.getPersistentDataContainer()
                    .getOrDefault(godModeKey, PersistentDataType.INTEGER, 0);
            // Only a stored 1 counts as enabled; a player with no key gets the default 0 and reads
            // as not in god mode.
            return val != null && val == 1;
        }

        @Override
        public void setGodMode(Player player, boolean enabled) {
            player.getPersistentDataContainer()
                    .set(godModeKey, PersistentDataType.INTEGER, enabled ? 1 : 0);
            player.setInvulnerable(enabled);
        }
    }
}
