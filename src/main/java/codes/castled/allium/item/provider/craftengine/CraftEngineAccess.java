package codes.castled.allium.item.provider.craftengine;

import org.bukkit.inventory.ItemStack;

/** Package-private boundary between the adapter and the native CraftEngine API. */
interface CraftEngineAccess {
    /**
     * Snapshot of CraftEngine's state flags; a missing engine instance reports as still
     * initializing.
     */
    Lifecycle lifecycle();

    int loadedItemCount();

    ItemStack build(String nativeId);

    String nativeId(ItemStack stack);

    /** Throws if the provider's private updater schema no longer matches. */
    boolean hasResetUpdater(String nativeId) throws ReflectiveOperationException;

    record Lifecycle(
            boolean disabled,
            boolean reloading,
            boolean initializing,
            boolean fullyLoaded) {}
}
