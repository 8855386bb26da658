package codes.castled.allium.economy;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The receipt ids a player's saved data carries for paid workflows (repairs, and cheques in the
 * same form): a comma list of UUIDs, kept in the player's PersistentDataContainer and read back
 * from the player file by recovery. SaleReceipts is the same idea with amounts.
 */
public final class RepairReceipts {
    /**
     * Only static helpers; this class holds no state.
     */
    private RepairReceipts() {
    }

    /**
     * @return a new mutable set in stored order; empty for null or an empty value
     * @throws IllegalArgumentException for a malformed value
     */
    public static Set<UUID> parse(@Nullable String raw) {
        Set<UUID> out = new LinkedHashSet<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        // The -1 limit keeps empty parts, so "a," fails on the empty part instead of being
        // silently accepted.
        for (String part : raw.split(",", -1)) {
            // UUID.fromString throws IllegalArgumentException for a malformed part. A repeated id
            // is kept once, at its first position.
            out.add(UUID.fromString(part));
        }
        return out;
    }

    /** Returns null for no receipts, which parse reads back as an empty set. */
    public static @Nullable String format(Set<UUID> receipts) {
        if (receipts.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (UUID id : receipts) {
            // Commas go only between ids, never at the end, because parse rejects the empty part a
            // trailing comma leaves.
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(id);
        }
        return out.toString();
    }
}
