package codes.castled.allium.item;

/**
 * Snapshot readiness state for a provider namespace.
 */
public enum ProviderStatus {
    /** Provider is registered and able to resolve refs if resolve returns a stack. */
    READY,
    /** Provider is not installed or did not load. */
    ABSENT,
    /** Provider is present but still initializing or index refresh. */
    LOADING,
    /** Provider registration or runtime state failed. */
    FAILED
}
