/*
 * Computes how many homes a player may keep as the largest of a base limit, every granted limit
 * and a staff override, clamped to 0..HARD_CAP; the boolean overload turns a bypass into an
 * override of HARD_CAP.
 */
package codes.castled.allium.travel;

import java.util.Collection;
import java.util.Objects;

/** Resolves the permitted home count from all authorized allowances. */
public final class HomePolicy {

    public static final int HARD_CAP = 1000;

    private HomePolicy() {}

    public static int maximum(int baseLimit, Collection<Integer> grantedLimits, int staffOverride) {
        Objects.requireNonNull(grantedLimits, "grantedLimits");
        int limit = Math.max(baseLimit, staffOverride);
        for (Integer granted : grantedLimits) {
            // A null element throws instead of being skipped.
            limit = Math.max(limit, Objects.requireNonNull(granted, "granted limit"));
        }
        return bounded(limit);
    }

    public static int maximum(int baseLimit, Collection<Integer> grantedLimits, boolean staffBypass) {
        return maximum(baseLimit, grantedLimits, staffBypass ? HARD_CAP : 0);
    }

    public static int bounded(int limit) {
        return Math.max(0, Math.min(HARD_CAP, limit));
    }
}
