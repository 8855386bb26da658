package codes.castled.allium.item;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of resolving an item reference through a provider.
 * Use {@link #resolved(ProviderKey, ItemStack)} only when a concrete stack exists; all other
 * factories carry explicit statuses and operator-facing diagnostics.
 */
public final class ResolutionResult {
    private final ResolutionStatus status;
    private final ProviderKey requestedKey;
    @Nullable
    private final ItemStack itemStack;
    private final String diagnosticMessage;

    private ResolutionResult(ResolutionStatus status, ProviderKey requestedKey, @Nullable ItemStack itemStack, String diagnosticMessage) {
        this.status = Objects.requireNonNull(status, "status");
        this.requestedKey = Objects.requireNonNull(requestedKey, "requestedKey");
        // Only RESOLVED demands a stack; the failure factories pass null, which the optional
        // accessor maps to empty.
        if (status == ResolutionStatus.RESOLVED) {
            // Both AIR checks are kept so any air variant, such as cave or void air, is refused as
            // well as plain AIR.
            if (itemStack == null || itemStack.getType() == Material.AIR || itemStack.getType().isAir()) {
                throw new IllegalArgumentException("Resolved ItemStack must not be null or AIR for " + requestedKey);
            }
        }
        // The stack reference is stored as given, so later changes by the caller show through
        // `itemStack()`.
        this.itemStack = itemStack;
        this.diagnosticMessage = Objects.requireNonNull(diagnosticMessage, "diagnosticMessage");
    }

    /**
     * Factory for a successful resolution. Callers must supply a non-AIR stack even if mutated later —
     * the constructor validates type only at creation time.
     *
     * @param key requested provider key
     * @param itemStack resolved stack
     * @return resolved result
     */
    public static ResolutionResult resolved(ProviderKey key, ItemStack itemStack) {
        return new ResolutionResult(ResolutionStatus.RESOLVED, key, itemStack, "Resolved " + key);
    }

    /** Factory for a known provider that does not recognize the id. */
    public static ResolutionResult unknownId(ProviderKey key, String message) {
        return new ResolutionResult(ResolutionStatus.UNKNOWN_ID, key, null, message);
    }

    /** Factory for a requested provider namespace that is not installed or enabled. */
    public static ResolutionResult providerAbsent(ProviderKey key, String message) {
        return new ResolutionResult(ResolutionStatus.PROVIDER_ABSENT, key, null, message);
    }

    /** Factory for a provider that is present but still initializing or refreshing. */
    public static ResolutionResult providerLoading(ProviderKey key, String message) {
        return new ResolutionResult(ResolutionStatus.PROVIDER_LOADING, key, null, message);
    }

    /** Factory for a provider-specific runtime failure unrelated to item existence. */
    public static ResolutionResult providerFailed(ProviderKey key, String message) {
        return new ResolutionResult(ResolutionStatus.PROVIDER_FAILED, key, null, message);
    }

    /** Factory for input or validation rejected before provider resolution. */
    public static ResolutionResult rejected(ProviderKey key, String message) {
        return new ResolutionResult(ResolutionStatus.REJECTED, key, null, message);
    }

    /** @return outcome status */
    public ResolutionStatus status() {
        return status;
    }

    /** @return true when {@link #status()} is RESOLVED and a stack is present */
    public boolean isResolved() {
        // This also checks the stack for null, so it is true only for results built through
        // `resolved`.
        return status == ResolutionStatus.RESOLVED && itemStack != null;
    }

    /** @return the provider key that was requested (also stamped on failure results). */
    public ProviderKey requestedKey() {
        return requestedKey;
    }

    /** @return resolved stack when {@link #isResolved()} is true, empty otherwise */
    public Optional<ItemStack> itemStack() {
        return Optional.ofNullable(itemStack);
    }

    /** @return human-readable diagnostic */
    public String diagnosticMessage() {
        return diagnosticMessage;
    }

}
