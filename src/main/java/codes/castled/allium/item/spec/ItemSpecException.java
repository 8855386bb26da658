package codes.castled.allium.item.spec;

/**
 * A give or kit item spec that does not parse. The message is the reason shown to the sender
 * ("Invalid item spec: {reason}").
 *
 * <p>Unchecked and an {@link IllegalArgumentException}, because some callers (the clear-inventory
 * filter) only catch that.
 */
public final class ItemSpecException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public ItemSpecException(String message) {
        super(message);
    }

    /**
     * Keeps the cause when another exception is rewrapped, as the parser does for a provider key
     * that does not parse.
     */
    public ItemSpecException(String message, Throwable cause) {
        super(message, cause);
    }
}
