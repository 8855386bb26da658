package codes.castled.allium.mail;

/**
 * The kinds of state a mail row moves between, stored by name in the state column.
 */
public enum MailState {
    /** Saved but not yet delivered; waits for activation. */
    PENDING,
    /** Delivered and in the recipient's mailbox. */
    READY,
    /** A gift that a recipient is in the middle of claiming. */
    CLAIMING
}
