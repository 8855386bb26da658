/*
 * Unchecked exception of the economy package, built from a message alone or with a cause.
 */
package codes.castled.allium.economy;

public final class EconomyUnavailableException extends RuntimeException {
    public EconomyUnavailableException(String message) {
        super(message);
    }

    public EconomyUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
