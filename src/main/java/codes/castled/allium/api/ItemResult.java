package codes.castled.allium.api;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/// A typed creation outcome. A failure is reported as a status rather than an exception.
public record ItemResult(Status status, Optional<ItemStack> stack, String message) {
    public enum Status { CREATED, INVALID_REFERENCE, UNKNOWN_ID, PROVIDER_ABSENT, PROVIDER_LOADING, PROVIDER_FAILED, REJECTED }
    /**
     * Both checks are required, so a CREATED status without a stack does not count as created.
     */
    public boolean created() { return status == Status.CREATED && stack.isPresent(); }
}
