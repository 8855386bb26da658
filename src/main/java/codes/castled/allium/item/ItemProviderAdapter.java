package codes.castled.allium.item;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Translation layer for an external item provider.
 */
public interface ItemProviderAdapter {
    String providerName();

    ProviderStatus status();

    ResolutionResult createItem(String itemId);

    /**
     * Whether this adapter's native item ID check is authoritative; false by default.
     */
    default boolean hasAuthoritativeNativeIdCheck() {
        return false;
    }

    /**
     * Reverse-resolves a provider item ID from an item stack.
     */
    Optional<String> identifyItemId(ItemStack stack);
}
