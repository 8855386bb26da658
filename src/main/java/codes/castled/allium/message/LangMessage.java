/*
 * Pairs a message key with a Messages fallback, both required non-null; of() builds one whose key
 * is the constant's own.
 */
package codes.castled.allium.message;

import java.util.Objects;

/** String-key wrapper paired with a built-in fallback. */
public record LangMessage(String key, Messages fallback) {
    public LangMessage {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(fallback, "fallback");
    }
    public static LangMessage of(Messages m) {
        return new LangMessage(m.getKey(), m);
    }
}
