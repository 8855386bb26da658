/*
 * Keeps a per-entity deadline in persistent data. block stores the clock's time plus a duration,
 * and isBlocked reports true until the injected clock reaches that deadline, removing stale or
 * unreadable entries as it goes.
 */
package codes.castled.allium.tool.disarmer;

import java.util.Objects;
import java.util.function.LongSupplier;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class PickupSuppression {
    static final NamespacedKey BLOCKED_UNTIL = new NamespacedKey("allium", "disarmer_pickup_blocked_until");

    private final LongSupplier clock;

    public PickupSuppression(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public void block(Entity entity, long durationMillis) {
        long until = clock.getAsLong() + durationMillis;
        // A negative sum, as from overflow, is pinned to Long.MAX_VALUE, a deadline that is never
        // reached.
        entity.getPersistentDataContainer().set(BLOCKED_UNTIL, PersistentDataType.LONG, until < 0 ? Long.MAX_VALUE : until);
    }

    public boolean isBlocked(Entity entity) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        Long until;
        try {
            until = pdc.get(BLOCKED_UNTIL, PersistentDataType.LONG);
        } catch (IllegalArgumentException corrupt) {
            pdc.remove(BLOCKED_UNTIL);
            return false;
        }
        if (until == null) return false;
        if (clock.getAsLong() >= until) {
            pdc.remove(BLOCKED_UNTIL);
            return false;
        }
        return true;
    }
}
