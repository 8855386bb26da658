/*
 * Audit row in which action and actorName must be non-null or the constructor throws
 * NullPointerException. A null detail is stored as empty text, and the target fields are not
 * checked.
 */
package codes.castled.allium.moderation;

import java.util.Objects;
import java.util.UUID;

public record ModerationAuditRecord(
        long id,
        long createdAt,
        String action,
        String actorName,
        UUID targetUuid,
        String targetName,
        String detail) {

    public ModerationAuditRecord {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(actorName, "actorName");
        detail = detail == null ? "" : detail;
    }
}
