/*
 * Holds one player's stored join and last-seen timestamps; construction rejects a null uuid, a
 * null name or a blank name.
 */
package codes.castled.allium.info;

import java.util.Objects;
import java.util.UUID;

/** One stored first-join / last-seen record. */
public record PlayerInfoRecord(UUID uuid, String lastName, long firstJoin, long lastJoin, long lastSeen) {

    public PlayerInfoRecord {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lastName, "lastName");
        if (lastName.isBlank()) {
            throw new IllegalArgumentException("lastName must not be blank");
        }
    }
}
