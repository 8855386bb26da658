package codes.castled.allium.mail;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One mail, as stored by the repository.
 *
 * @param body  the message for a text mail, the optional {@code /gift} note otherwise
 * @param items a serialized item list, present only for gifts
 * @param state {@code PENDING} is not yet delivered, {@code READY} is deliverable
 */
public record MailRecord(
        UUID id,
        UUID recipient,
        @Nullable UUID sender,
        String senderName,
        MailKind kind,
        @Nullable String body,
        @Nullable String items,
        int itemCount,
        MailState state,
        @Nullable UUID claimToken,
        @Nullable String claimOwner,
        String origin,
        boolean unread,
        long createdAt,
        long expiresAt,
        String source,
        @Nullable String sourceRef,
        long version,
        /** The mail's number within its mailbox (0 until assigned). */
        int number) {

    /** Source of mail created by Allium itself. */
    public static final String SOURCE_ALLIUM = "allium";

    public MailRecord {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(recipient, "recipient");
        Objects.requireNonNull(senderName, "senderName");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(source, "source");
        // A gift needs both a serialized list and a positive count; a null list or a count of zero
        // is rejected here, so every stored gift has something to claim.
        if (kind == MailKind.GIFT && (items == null || itemCount < 1)) {
            throw new IllegalArgumentException("a gift carries at least one item stack");
        }
        // Text mail may keep a nonzero itemCount, since only the list is checked; its factory
        // passes 0.
        if (kind == MailKind.TEXT && items != null) {
            throw new IllegalArgumentException("text mail carries no items");
        }
    }

    public static MailRecord text(UUID id, UUID recipient, @Nullable UUID sender, String senderName,
                                   String body, String origin, long now, long expiresAt) {
        // Text mail skips the pending step: it starts READY and unread, with no claim fields and
        // number 0 until the repository assigns one.
        return new MailRecord(id, recipient, sender, senderName, MailKind.TEXT, body, null, 0,
                MailState.READY, null, null, origin, true, now, expiresAt, SOURCE_ALLIUM, null, 0, 0);
    }

    public static MailRecord pendingGift(UUID id, UUID recipient, UUID sender, String senderName,
                                         @Nullable String note, String items, int itemCount, String origin, long now) {
        // A gift starts PENDING with expiresAt 0, meaning no expiry, and waits for activation
        // before the recipient can see it.
        return new MailRecord(id, recipient, sender, senderName, MailKind.GIFT, note, items, itemCount,
                MailState.PENDING, null, null, origin, true, now, 0, SOURCE_ALLIUM, null, 0, 0);
    }

    /** The first eight characters of the id. */
    public String shortId() {
        // A UUID string always starts with eight hex digits before the first hyphen, so this
        // substring never fails.
        return id.toString().substring(0, 8);
    }

    /** The mail number when one is assigned, otherwise the short id. */
    public String label() {
        return number > 0 ? Integer.toString(number) : shortId();
    }

    public boolean expired(long now) {
        // Zero means the mail never expires; otherwise it counts as expired from the exact
        // expiresAt millisecond on, so expiresAt 1000 is expired at now 1000.
        return expiresAt > 0 && expiresAt <= now;
    }

    public @Nullable UUID sender() {
        return sender;
    }

    public @Nullable String body() {
        return body;
    }

    public @Nullable String items() {
        return items;
    }

    public @Nullable UUID claimToken() {
        return claimToken;
    }

    public @Nullable String claimOwner() {
        return claimOwner;
    }

    public @Nullable String sourceRef() {
        return sourceRef;
    }
}
