package codes.castled.allium.harvest.item;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Each implementation covers one item namespace; create and idOf return empty Optionals when the
 * id or stack is not recognized there.
 */
public interface ItemResolver {

    /**
     * Namespace identifier of this resolver.
     */
    String namespace();

    /** Does the item exist in this namespace? */
    boolean exists(ItemRef ref);

    /** Build a fresh ItemStack of the given id at the given amount. */
    Optional<ItemStack> create(ItemRef ref, int amount);

    /** Reverse lookup: given a stack, return the id if recognized. */
    Optional<String> idOf(ItemStack stack);
}
