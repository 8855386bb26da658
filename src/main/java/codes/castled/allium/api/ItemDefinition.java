package codes.castled.allium.api;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/// A registered item: a vanilla carrier material plus its default state.
///
/// @param id            1-48 characters of a-z, 0-9 and `_`
/// @param carrier       vanilla item material
/// @param displayName   display name, or `null`
/// @param defaultState  copied at construction; `null` reads as empty
/// @param signed        whether the item is signed
public record ItemDefinition(String id, Material carrier, @Nullable String displayName,
                             @Nullable Integer customModelData, Map<String, String> defaultState, boolean signed) {
    public ItemDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(carrier, "carrier");
        if (!id.matches("[a-z0-9_]{1,48}")) {
            throw new IllegalArgumentException(
                    "item id must be 1-48 characters of a-z, 0-9 and _: '" + id + "'");
        }
        // Copying makes the state immutable and detached from the caller's map; Map.copyOf also
        // rejects null keys or values.
        defaultState = defaultState == null ? Map.of() : Map.copyOf(defaultState);
    }

    @Nullable
    public String displayName() {
        return displayName;
    }

    @Nullable
    public Integer customModelData() {
        return customModelData;
    }
}
