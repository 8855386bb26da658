/*
 * Reads and writes a player's respawn location through reflection, so the same code runs whether
 * the server offers the respawn-location or the bed-spawn method names. Both lookups run once at
 * class load into GETTER and SETTER; when one is null, of returns null and set returns false.
 * Exceptions from the reflective call are handled in the same way.
 */
package codes.castled.allium.travel;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Compatibility adapter for Paper's respawn-location APIs. */
final class RespawnPoints {

    private static final Method GETTER = findGetter();
    private static final Method SETTER = findSetter();

    private RespawnPoints() {}

    private static Method findGetter() {
        // Names are tried in order, so the respawn-location getter wins when both exist.
        for (String name : new String[]{"getRespawnLocation", "getBedSpawnLocation"}) {
            try {
                return OfflinePlayer.class.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                // Not available on this server; try the next name.
            }
        }
        return null;
    }

    private static Method findSetter() {
        for (String name : new String[]{"setRespawnLocation", "setBedSpawnLocation"}) {
            try {
                return Player.class.getMethod(name, Location.class, boolean.class);
            } catch (NoSuchMethodException ignored) {
                // Not available on this server; try the next name.
            }
        }
        return null;
    }

    @Nullable
    static Location of(OfflinePlayer player) {
        if (GETTER == null || player == null) {
            return null;
        }
        try {
            Object value = GETTER.invoke(player);
            // A non-Location result, or a location whose world is null, is reported as null.
            return value instanceof Location location && location.getWorld() != null ? location : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    static boolean set(Player player, Location location) {
        if (SETTER == null || player == null || location == null || location.getWorld() == null) {
            return false;
        }
        try {
            // The boolean second parameter of the found setter is always passed as true.
            SETTER.invoke(player, location, true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
