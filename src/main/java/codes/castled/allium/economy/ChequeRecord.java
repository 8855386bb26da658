package codes.castled.allium.economy;

import java.util.Objects;
import java.util.UUID;

/**
 * A cheque row. {@code amount} is the positive face value and {@code tax} the
 * non-negative fee charged with it.
 */
public record ChequeRecord(UUID chequeId, Money amount, Money tax, UUID issuerUuid, String issuerName, boolean adminIssued, String state, UUID issueOperationId, UUID redeemOperationId, UUID redeemerUuid, long createdAt, Long redeemedAt) {
    /**
     * Face value must be positive and tax may be zero; the nullable ids stay unset until the
     * matching transition.
     */
    public ChequeRecord {
        Objects.requireNonNull(chequeId,"chequeId"); Objects.requireNonNull(amount,"amount"); Objects.requireNonNull(tax,"tax");
        Objects.requireNonNull(issuerName,"issuerName"); Objects.requireNonNull(state,"state"); amount.positive(); if(tax.minor()<0) throw new IllegalArgumentException("tax must not be negative");
    }
}
