/*
 * Converts a map of sale ids to amounts into comma-separated id:minor-unit pairs and back, and
 * derives a stable operation id from a sale id. format returns null for an empty map, and parse
 * turns null or empty text into an empty map, so an empty map round-trips.
 */
package codes.castled.allium.economy;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class SaleReceipts {
    private SaleReceipts() {
    }

    /**
     * Keeps the text's order; a repeated id overwrites its earlier amount. Example:
     * "id1:250,id2:100" gives two entries. Splitting with -1 keeps a trailing empty part, so
     * "id1:250," fails for lack of a colon. Bad numbers, bad UUIDs and zero or negative amounts
     * all throw IllegalArgumentException.
     */
    public static Map<UUID, Money> parse(@Nullable String raw) {
        Map<UUID, Money> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String part : raw.split(",", -1)) {
            int colon = part.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("malformed sale receipt");
            }
            long cents = Long.parseLong(part.substring(colon + 1));
            if (cents <= 0) {
                throw new IllegalArgumentException("malformed sale receipt");
            }
            out.put(UUID.fromString(part.substring(0, colon)), new Money(cents));
        }
        return out;
    }

    /**
     * Pairs follow the map's iteration order; one entry of 250 gives "uuid:250".
     */
    public static @Nullable String format(Map<UUID, Money> sales) {
        if (sales.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<UUID, Money> sale : sales.entrySet()) {
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(sale.getKey()).append(':').append(sale.getValue().minor());
        }
        return out.toString();
    }

    // Deterministic operation id, so the same sale always maps to the same operation.
    public static UUID operation(UUID sale) {
        return UUID.nameUUIDFromBytes(("Allium-Sale:" + sale).getBytes(StandardCharsets.US_ASCII));
    }
}
