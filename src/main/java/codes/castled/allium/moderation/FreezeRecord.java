/*
 * Freeze entry with no expiry, whose constructor replaces name, actor and reason with the shared
 * helpers' results, so the reason is capped at 256 characters.
 */
package codes.castled.allium.moderation;

import java.util.UUID;

public record FreezeRecord(UUID playerUuid, String playerName, String actorName, String reason, long createdAt) {
    public FreezeRecord {
        playerName = ModerationRepository.playerName(playerUuid, playerName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
    }
}
