package codes.castled.allium.item.spec;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One {@code key:value} (or bare {@code key}) token after the item list, such as
 * {@code name:"&cSword"}, {@code sharpness:5} or {@code unbreakable}.
 *
 * @param key    lower-cased key; an enchantment key may be namespaced
 * @param value  the value with any surrounding quotes removed, or null for a bare key
 * @param quoted whether the value was one quoted string, which keeps its underscores
 */
public record MetaToken(String key, @Nullable String value, boolean quoted) {

    /**
     * The key must never be null; only the value may be missing, and a null value marks a bare key
     * such as unbreakable.
     */
    public MetaToken {
        Objects.requireNonNull(key, "key");
    }
}
