/*
 * Holds one tax history row: the imposed tax, the balance it was taken from, and refund fields,
 * where refundOperationId and refundedAt stay null until a refund.
 */
package codes.castled.allium.economy;

import java.util.UUID;

public record TaxHistoryRecord(
        long id,
        UUID operationId,
        UUID playerUuid,
        String playerName,
        Money amount,
        int percentageBps,
        Money balanceBefore,
        String imposer,
        long createdAt,
        boolean refunded,
        Money refundAmount,
        int refundPercentageBps,
        String refunder,
        UUID refundOperationId,
        Long refundedAt) {
}
