/*
 * Records a player's placement in a named jail, the location to send them back to and an optional
 * expiry. The compact constructor normalises the text fields and checks the return location. The
 * seven-argument constructor gives an open-ended placement.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.teleport.SavedLocation;

import java.util.UUID;

public record JailAssignment(
        UUID playerUuid,
        String playerName,
        String actorName,
        String reason,
        long createdAt,
        String jailName,
        SavedLocation returnLocation,
        Long expiresAt) {

    public JailAssignment {
        playerName = ModerationRepository.playerName(playerUuid, playerName);
        actorName = ModerationRepository.actorName(actorName);
        reason = MuteRecord.normalizeReason(reason);
        jailName = ModerationRepository.jailName(jailName);
        // The result of validateLocation is not assigned, so the location is stored exactly as
        // passed.
        ModerationRepository.validateLocation(returnLocation);
    }

    public JailAssignment(
            UUID playerUuid,
            String playerName,
            String actorName,
            String reason,
            long createdAt,
            String jailName,
            SavedLocation returnLocation) {
        // Delegates with a null expiry, making the assignment permanent.
        this(playerUuid, playerName, actorName, reason, createdAt, jailName, returnLocation, null);
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    public boolean isExpired(long nowMillis) {
        return expiresAt != null && nowMillis >= expiresAt;
    }

    /**
     * Remaining time is clamped at zero, so an expired assignment formats as zero, not negative. A
     * null expiry yields "indefinite", while MuteRecord uses "permanent".
     */
    public String formattedRemaining(long nowMillis) {
        if (expiresAt == null) {
            return "indefinite";
        }
        long remaining = Math.max(0L, expiresAt - nowMillis);
        return DurationParser.formatRemaining(remaining);
    }
}
