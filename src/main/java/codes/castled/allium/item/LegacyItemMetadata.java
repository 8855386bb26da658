package codes.castled.allium.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Optional legacy metadata observed while resolving a provider item.
 *
 * @param legacyCustomItemId legacy custom item ID, when present.
 * @param alliumCardsTags legacy tag values by their tag names.
 */
public record LegacyItemMetadata(
        Optional<String> legacyCustomItemId,
        Map<String, String> alliumCardsTags
) {
    public static final LegacyItemMetadata EMPTY = new LegacyItemMetadata(Optional.empty(), Collections.emptyMap());

    public LegacyItemMetadata {
        // A null Optional is normalized, so callers can always use legacyCustomItemId directly.
        legacyCustomItemId = legacyCustomItemId == null ? Optional.empty() : legacyCustomItemId;
        // The tags map is copied, so later changes to the caller's map do not affect this record.
        alliumCardsTags = alliumCardsTags == null || alliumCardsTags.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(alliumCardsTags));
    }

    public boolean hasLegacyData() {
        return legacyCustomItemId.isPresent() || !alliumCardsTags.isEmpty();
    }
}
