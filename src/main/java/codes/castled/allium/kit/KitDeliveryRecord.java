/*
 * Holds one queued or in-flight kit grant as a record whose constructor rejects null ids, token,
 * owner or payload, an invalid kit name, an item count below one and a negative cooldown.
 */
package codes.castled.allium.kit;

import java.util.Objects;
import java.util.UUID;

/**
 * A kit grant that is queued or in flight, carrying the resolved kit payload
 * itself.
 */
public record KitDeliveryRecord(
    UUID id,
    UUID playerUuid,
    String kitName,
    UUID claimToken,
    String claimOwner,
    String itemsPayload,
    int itemCount,
    long cooldownMillis,
    boolean oneTime,
    boolean bypassCooldown,
    long createdAt
) {

    public KitDeliveryRecord {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(playerUuid, "playerUuid");
        // The stored kitName is the value KitNames.validate returns, not necessarily the raw
        // argument.
        kitName = KitNames.validate(kitName);
        Objects.requireNonNull(claimToken, "claimToken");
        Objects.requireNonNull(claimOwner, "claimOwner");
        Objects.requireNonNull(itemsPayload, "itemsPayload");
        if (itemCount < 1) {
            throw new IllegalArgumentException("itemCount must be >= 1");
        }
        if (cooldownMillis < 0) {
            throw new IllegalArgumentException("cooldownMillis must be >= 0");
        }
    }
}
