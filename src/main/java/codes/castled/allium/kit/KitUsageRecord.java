package codes.castled.allium.kit;

import java.util.Objects;
import java.util.UUID;

/**
 * Durable per-player, per-kit usage row backing cooldowns and one-time enforcement.
 */
public record KitUsageRecord(UUID playerUuid, String kitName, long lastClaimedAt, long claimCount,
                             boolean oneTimeClaimed) {

    /**
     * Kit names are normalized or rejected through KitNames.validate, so rows read back must hold
     * names that pass it.
     */
    public KitUsageRecord {
        Objects.requireNonNull(playerUuid, "playerUuid");
        kitName = KitNames.validate(kitName);
    }
}
