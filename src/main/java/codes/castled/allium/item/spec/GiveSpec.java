package codes.castled.allium.item.spec;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A parsed {@code /give} or kit item line:
 * {@code ref{,ref} [amount] {key:value | key} [-e] [--overflow=drop|refuse|partial]}.
 *
 * @param items    the item list, at least one entry
 * @param amount   the spec-wide amount, if given
 * @param tokens   the meta tokens, applied to every item in order
 * @param overflow the raw {@code --overflow} value, checked by the caller
 * @param equip    {@code -e}: equip armour into empty armour slots
 */
public record GiveSpec(List<ItemReference> items, OptionalInt amount, List<MetaToken> tokens,
                       Optional<String> overflow, boolean equip) {

    /**
     * List.copyOf copies both lists and throws on a null list or element; an absent amount or
     * overflow must be an empty Optional, not null.
     */
    public GiveSpec {
        items = List.copyOf(items);
        tokens = List.copyOf(tokens);
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(overflow, "overflow");
    }
}
