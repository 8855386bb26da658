/*
 * Immutable ban entry whose compact constructor passes the player name, actor, reason and IP
 * address through shared helpers before storing them. A null expiresAt marks a ban with no end.
 */
package codes.castled.allium.moderation;

import java.util.UUID;

public record BanRecord(
        UUID playerUuid,
        String playerName,
        String actorName,
        String reason,
        long createdAt,
        Long expiresAt,
        String ipAddress) {

    public BanRecord {
        playerName = ModerationRepository.playerName(playerUuid, playerName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
        ipAddress = ModerationRepository.ipAddress(ipAddress);
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    /**
     * Expiry is inclusive: with expiresAt 1000, isExpired(1000) is already true.
     */
    public boolean isExpired(long nowMillis) {
        return expiresAt != null && nowMillis >= expiresAt;
    }
}
