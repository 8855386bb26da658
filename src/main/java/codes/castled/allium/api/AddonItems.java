package codes.castled.allium.api;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.jetbrains.annotations.Nullable;

/// The sub-API for addon items, reached through [AddonConnection#items()].
/// An item id is 1-48 characters of a-z, 0-9, and `_` (see [ItemDefinition]).
public interface AddonItems {
    /// Declare an item.
    void define(ItemDefinition definition);

    /// Declare a signed item that may stack.
    default void defineStackableSigned(ItemDefinition definition) {
        // The optional item operations below throw rather than silently no-op, so an addon learns
        // at registration that the capability is missing.
        throw new UnsupportedOperationException("Stackable signing is unavailable");
    }

    /// Declare variants of `baseId`, one per name; `decorator` initializes each variant's stack.
    default void defineVariants(String baseId, Collection<String> names,
                                BiConsumer<ItemStack, String> decorator) {
        throw new UnsupportedOperationException("Item variants are unavailable");
    }

    /// Apply `decorator` to stacks of the registered item `id`.
    default void decorate(String id, Consumer<ItemStack> decorator) {
        throw new UnsupportedOperationException("Item decoration is unavailable");
    }

    /// Register a Bukkit recipe for this addon's items.
    default void registerRecipe(Recipe recipe) {
        throw new UnsupportedOperationException("Addon recipes are unavailable");
    }

    /// Set the price of one of this addon's registered items.
    default void setWorth(String id, BigDecimal price) {
        throw new UnsupportedOperationException("Addon prices are unavailable");
    }

    /// Create `amount` of the item `qualifiedId`, reporting the outcome as an [ItemResult].
    ItemResult create(String qualifiedId, int amount);

    /// Apply `state` changes to the Allium state of `stack`. Returns false when the state was
    /// not updated.
    default boolean updateState(ItemStack stack, Map<String, String> state) {
        // Returning false lets callers treat an unsupported implementation the same as a refused
        // update.
        return false;
    }

    /// The identity of `stack` — its appearance, optional behavior, and Allium state. Empty
    /// when the item is not one of Allium's.
    Optional<ItemIdentity> identify(@Nullable ItemStack stack);
}
