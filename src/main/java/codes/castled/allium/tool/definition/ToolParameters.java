package codes.castled.allium.tool.definition;

import codes.castled.allium.item.ProviderKey;

import java.util.Set;

/**
 * A behavior's own keys, in the shape the behavior parsed them. The core
 * treats them as this opaque value.
 */
public interface ToolParameters {
    /** Further item identities this behaviour binds, beyond the definition's
     *  own appearance and aliases. Empty by default. */
    default Set<ProviderKey> extraAppearances() {
        // Empty by default, so boundAppearances adds nothing beyond the appearance and aliases.
        return Set.of();
    }
}
