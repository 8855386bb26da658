package codes.castled.allium.mail;

/**
 * The payload kind of a mail. TEXT is a plain text mail. GIFT carries item stacks.
 */
public enum MailKind {
    TEXT,
    GIFT
}
