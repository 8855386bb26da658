/*
 * Holds the mail limits and checks each one when the record is built, so every instance has values
 * within range.
 */
package codes.castled.allium.mail;

/**
 * Per-sender rate limit, per-inbox cap, body length, retention for plain-text mails and the
 * item cap of gifts. All fields are validated on construction.
 */
public record MailLimits(
        int mailboxSize,
        int sendsPerWindow,
        long windowMillis,
        int bodyMaxLength,
        /** Milliseconds. {@code 0} = never expires. */
        long textExpiryMillis,
        int giftMaxItems) {

    /**
     * 50 mails, 10 sends per 60 s, 256 characters, 30 days and 64 items; 30×24×60×60,000 =
     * 2,592,000,000 ms, which is past int range, so the long literal is needed.
     */
    public static final MailLimits DEFAULTS = new MailLimits(50, 10, 60_000L, 256,
            30 * 24 * 60 * 60_000L, 64);

    public MailLimits {
        if (mailboxSize < 1 || mailboxSize > 10_000) {
            throw new IllegalArgumentException(
                    "mail.mailbox-size must be from 1 to 10000 (got " + mailboxSize + ")");
        }
        if (sendsPerWindow < 1 || sendsPerWindow > 10_000) {
            throw new IllegalArgumentException(
                    "mail.rate-limit.sends must be from 1 to 10000 (got " + sendsPerWindow + ")");
        }
        // Bounded in milliseconds from 1,000 to 86,400,000, which is one second to one day.
        if (windowMillis < 1_000L || windowMillis > 86_400_000L) {
            throw new IllegalArgumentException(
                    "mail.rate-limit.per-seconds must be from 1 to 86400");
        }
        if (bodyMaxLength < 1 || bodyMaxLength > 4096) {
            throw new IllegalArgumentException(
                    "mail.body-max-length must be from 1 to 4096 (got " + bodyMaxLength + ")");
        }
        if (textExpiryMillis < 0) {
            throw new IllegalArgumentException("mail.text-expiry-days must not be negative");
        }
        if (giftMaxItems < 1 || giftMaxItems > 2304) {
            throw new IllegalArgumentException("mail.gift.max-items must be from 1 to 2304 (got "
                    + giftMaxItems + ")");
        }
    }

    /** {@code 0} = never expires. */
    public long expiresAt(long now) {
        // Example: now 1,000 and an expiry of 5,000 give 6,000; an expiry of 0 returns 0.
        return textExpiryMillis == 0 ? 0 : now + textExpiryMillis;
    }
}
