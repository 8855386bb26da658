/*
 * Read-only history row keyed by id, with the target name, actor and reason normalised in the
 * constructor the same way as ban and freeze records.
 */
package codes.castled.allium.moderation;

import java.util.UUID;

public record HistoryEntry(long id, UUID playerUuid, String targetName, String actorName, String reason, long createdAt) {
    public HistoryEntry {
        targetName = ModerationRepository.playerName(playerUuid, targetName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
    }
}
