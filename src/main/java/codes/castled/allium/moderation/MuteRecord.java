/*
 * Mute entry that fills its own defaults instead of calling the repository helpers. A null UUID
 * throws, a blank name falls back to the UUID string and a blank actor becomes "Console". It also
 * hosts normalizeReason, which the other records use for their reasons. Null expiry means
 * permanent.
 */
package codes.castled.allium.moderation;

import java.util.Objects;
import java.util.UUID;

public record MuteRecord(
        UUID playerUuid,
        String playerName,
        String actorName,
        String reason,
        long createdAt,
        Long expiresAt) {

    public static final String DEFAULT_REASON = "No reason specified.";
    public static final int MAX_REASON_LENGTH = 256;

    public MuteRecord {
        Objects.requireNonNull(playerUuid, "playerUuid");
        playerName = playerName == null || playerName.isBlank() ? playerUuid.toString() : playerName.trim();
        actorName = actorName == null || actorName.isBlank() ? "Console" : actorName.trim();
        reason = normalizeReason(reason);
    }

    /**
     * "  spam  " gives "spam", while null or all-blank input gives DEFAULT_REASON. A 300-character
     * reason keeps its first 256 characters after trimming.
     */
    public static String normalizeReason(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_REASON;
        }
        String trimmed = raw.trim();
        return trimmed.length() <= MAX_REASON_LENGTH ? trimmed : trimmed.substring(0, MAX_REASON_LENGTH);
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    public boolean isExpired(long nowMillis) {
        return expiresAt != null && nowMillis >= expiresAt;
    }

    /**
     * Permanent mutes report Long.MAX_VALUE so they compare as the longest; expired ones report 0
     * rather than a negative value.
     */
    public long remainingMillis(long nowMillis) {
        if (expiresAt == null) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, expiresAt - nowMillis);
    }

    /**
     * Null expiry prints "permanent", otherwise the clamped remainder from remainingMillis.
     */
    public String formattedRemaining(long nowMillis) {
        if (expiresAt == null) {
            return "permanent";
        }
        return DurationParser.formatRemaining(remainingMillis(nowMillis));
    }
}
