package codes.castled.allium.item;

/**
 * Outcome of a provider resolve call. Distinguishes success from misses: a missing namespace is
 * {@code PROVIDER_ABSENT}, present-but-unloaded is {@code PROVIDER_LOADING}, and rejected input
 * is {@code REJECTED}.
 */
public enum ResolutionStatus {
    /** Concrete item stack is available. */
    RESOLVED,
    /** Provider is known, but it does not recognize this id. */
    UNKNOWN_ID,
    /** Provider is not installed or registered. */
    PROVIDER_ABSENT,
    /** Provider is present but still loading or refreshing. */
    PROVIDER_LOADING,
    /** Provider is present but failed while resolving. */
    PROVIDER_FAILED,
    /** Resolver rejected input without a provider lookup. */
    REJECTED
}
