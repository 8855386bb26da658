package codes.castled.allium.item.spec;

import codes.castled.allium.item.ProviderKey;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * One entry of a spec's item list.
 *
 * @param text   the reference as typed, raw group included but without a per-entry amount; alias
 *               lookups and messages use it
 * @param key    the provider key the reference names
 * @param amount a per-entry amount ({@code stone:5}), which beats the spec-wide amount
 * @param raw    raw {@code [...]} or {@code {...}} data written after the key
 */
public record ItemReference(String text, ProviderKey key, OptionalInt amount, Optional<RawItemData> raw) {

    /**
     * Every component is required; an absent amount or raw group is an empty Optional, never null.
     */
    public ItemReference {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(raw, "raw");
    }
}
