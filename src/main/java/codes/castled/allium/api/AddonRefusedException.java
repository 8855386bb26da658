package codes.castled.allium.api;

/// Thrown when Allium refuses to connect an addon.
public final class AddonRefusedException extends RuntimeException {
    /**
     * Unchecked, so connect need not declare it; AlliumAddon catches it to disable the plugin.
     */
    public AddonRefusedException(String message) { super(message); }
}
