package codes.castled.allium.api;

import java.util.Map;
import java.util.Optional;

/// The classification of one of Allium's items, read from the item itself.
public record ItemIdentity(
        /// The item's appearance id.
        String appearance,
        /// The item's behaviour id, if any.
        Optional<String> behavior,
        /// The Allium-namespaced state.
        Map<String, String> state) {
}
