package codes.castled.allium.protection;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * A hook returns a denial to stop the check; it may throw, and the service then denies on its
 * behalf.
 */
public interface ProtectionHook {

    String name();

    /**
     * Returning null is treated by the service the same as allowed.
     */
    ProtectionDecision checkEntityInteraction(Player player, Entity target, @Nullable Event cause);

    /**
     * @return true when {@code location} lies in a claim; hooks that cannot tell report {@code false}.
     */
    default boolean claimed(Location location) {
        return false;
    }

    /**
     * Defaults to allowed so hooks that cannot judge breaking leave the decision to other hooks and the event.
     */
    default ProtectionDecision checkBlockBreak(Player player, Location location, @Nullable Event cause) {
        return ProtectionDecision.allow();
    }
}
