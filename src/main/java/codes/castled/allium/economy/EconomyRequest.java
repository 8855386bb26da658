/*
 * Describes one economy operation as an immutable record. Its compact constructor rejects
 * inconsistent combinations of kind, parties, amount and tax leg before any instance exists.
 * Callers can use the shorter constructor when no tax applies. payload() turns a validated request
 * into a fixed binary layout whose version tag and trailing fields depend on whether a tax leg is
 * present.
 */
package codes.castled.allium.economy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/// A complete economy operation: identity, parties, amount, settings and an optional tax leg.
public record EconomyRequest(
        UUID id, String origin, String key, Kind kind, String actor, UUID source,
        UUID recipient, Money amount, EconomySettings settings, UUID taxAccount, Money taxAmount) {
    /**
     * Only PAY and TRANSFER carry a recipient, and only PAY and CAPTURE may carry a tax leg;
     * RESERVE, CAPTURE, RELEASE and SPEND count as reservation steps.
     */
    public enum Kind {
        OPEN, OPEN_SYSTEM, PAY, TRANSFER, DEPOSIT, WITHDRAW, ADMIN_SET,
        RESERVE, CAPTURE, RELEASE, SPEND
    }

    public EconomyRequest(UUID id, String origin, String key, Kind kind, String actor, UUID source,
                          UUID recipient, Money amount, EconomySettings settings) {
        // Fills in the untaxed form: a null tax account with a zero tax amount. The compact
        // constructor accepts this because its else branch only rejects a non-null account.
        this(id, origin, key, kind, actor, source, recipient, amount, settings,
                null, new Money(0L));
    }

    /// Validates the operation identity, the parties and the tax leg.
    public EconomyRequest {
        Objects.requireNonNull(id);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(source);
        Objects.requireNonNull(amount);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(taxAmount);
        // The limits count chars, not bytes: origin and actor may be up to 128 and key up to 256.
        if (origin == null || origin.isBlank() || origin.length() > 128
                || key == null || key.isBlank() || key.length() > 256
                || actor == null || actor.isBlank() || actor.length() > 128)
            throw new IllegalArgumentException("bounded operation identity required");
        boolean two = kind == Kind.PAY || kind == Kind.TRANSFER;
        if (two && (recipient == null || recipient.equals(source)))
            throw new IllegalArgumentException("distinct transfer recipient required");
        if (!two && recipient != null) throw new IllegalArgumentException("unexpected recipient");
        // ADMIN_SET and the two OPEN kinds skip amount.positive(); every other kind goes through
        // it.
        if (kind != Kind.ADMIN_SET && kind != Kind.OPEN && kind != Kind.OPEN_SYSTEM) amount.positive();
        // OPEN compares against settings.starting() with equals, so the grant must match the
        // configured starting amount exactly.
        if (kind == Kind.OPEN && !amount.equals(settings.starting()))
            throw new IllegalArgumentException("OPEN grant must match admitted settings");
        if (kind == Kind.OPEN_SYSTEM && amount.minor() != 0L)
            throw new IllegalArgumentException("OPEN_SYSTEM grant must be zero");
        if (taxAmount.minor() < 0L) throw new IllegalArgumentException("tax amount must not be negative");
        if (taxAmount.minor() > 0L) {
            if (kind != Kind.PAY && kind != Kind.CAPTURE)
                throw new IllegalArgumentException("tax leg is only valid on PAY or CAPTURE");
            if (taxAccount == null || taxAccount.equals(source) || taxAccount.equals(recipient))
                throw new IllegalArgumentException("distinct tax account required");
            // Example: a PAY of 1000 minor units accepts a tax of 999 but rejects 1000.
            if (taxAmount.minor() >= amount.minor())
                throw new IllegalArgumentException("tax must be less than gross amount");
        } else if (taxAccount != null) {
            throw new IllegalArgumentException("tax account requires positive tax amount");
        }
    }

    public boolean reservation() { return kind == Kind.RESERVE || kind == Kind.CAPTURE
            || kind == Kind.RELEASE || kind == Kind.SPEND; }

    byte[] payload() {
        try {
            var out = new ByteArrayOutputStream();
            var data = new DataOutputStream(out);
            boolean taxed = taxAmount.minor() > 0L;
            // The leading int is 2 when the tax account and amount are appended and 1 otherwise,
            // so taxed and untaxed encodings differ from the first field.
            data.writeInt(taxed ? 2 : 1);
            data.writeUTF(origin); data.writeUTF(key); data.writeUTF(kind.name());
            data.writeUTF(actor); data.writeUTF(source.toString());
            // A null recipient is still written as a UTF field, so later fields keep their
            // position.
            data.writeUTF(recipient == null ? "" : recipient.toString());
            data.writeLong(amount.minor());
            // Reservation steps write a fixed workflow tag; other operations bind the settings fingerprint.
            data.writeUTF(reservation() ? "workflow-v1" : settings.fingerprint());
            if (taxed) {
                data.writeUTF(taxAccount.toString());
                data.writeLong(taxAmount.minor());
            }
            data.flush();
            return out.toByteArray();
        } catch (IOException impossible) {
            // Writes go to an in-memory buffer, so an IOException is treated as a broken invariant
            // rather than a recoverable error.
            throw new AssertionError(impossible);
        }
    }
}
