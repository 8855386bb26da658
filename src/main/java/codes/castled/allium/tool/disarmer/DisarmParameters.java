package codes.castled.allium.tool.disarmer;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ToolParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/// Everything a mob disarmer's scan, charges and appearance are shaped by.
///
/// [#chargeVariants] is a list of appearance sets, each mapping a charge count (or
/// [#BROKEN_VARIANT] for a broken tool) to the key to display; their union is
/// [#extraAppearances]. `dropRule` and `pickupBlockMillis` shape the disarm itself: which
/// stripped slots fall, and how long non-player pickups are blocked. Instances are immutable.
public record DisarmParameters(
        DisarmerRules rules,
        List<Map<Integer, ProviderKey>> chargeVariants,
        double radius,
        DisarmTargetPolicy targetPolicy,
        DisarmDropRule dropRule,
        long pickupBlockMillis,
        long clickGuardMillis,
        long statusCooldownMillis
) implements ToolParameters {

    /// The `chargeVariants` slot for a broken disarmer.
    public static final int BROKEN_VARIANT = -1;

    /// Copies the variant maps into unmodifiable ones.
    public DisarmParameters {
        Objects.requireNonNull(rules, "rules");
        Objects.requireNonNull(targetPolicy, "targetPolicy");
        Objects.requireNonNull(dropRule, "dropRule");
        // Defensive copies: later changes to the caller's maps cannot leak into the parameters.
        final List<Map<Integer, ProviderKey>> sets = new ArrayList<>();
        for (final Map<Integer, ProviderKey> set : chargeVariants) {
            sets.add(Collections.unmodifiableMap(new LinkedHashMap<>(set)));
        }
        chargeVariants = List.copyOf(sets);
    }

    @Override
    public Set<ProviderKey> extraAppearances() {
        // A fresh set on every call; the insertion order follows the variant order and
        // deduplicates keys shared between sets.
        final Set<ProviderKey> keys = new LinkedHashSet<>();
        for (final Map<Integer, ProviderKey> set : this.chargeVariants) {
            keys.addAll(set.values());
        }
        return keys;
    }

    /// The appearance an item currently displaying `current` should show for `state`. A
    /// broken tool prefers the [#BROKEN_VARIANT] entry and falls back to the `0` entry.
    ///
    /// @param current the key the item currently displays
    /// @param state the item's current charge state
    /// @return the matching entry of the first set containing `current`, or empty when no set
    /// contains it or the set has no entry for the state
    public Optional<ProviderKey> variantFor(final ProviderKey current, final DisarmerCharges state) {
        // A broken tool looks up slot -1, not its charge count, even if charges remain.
        final int slot = state.broken() ? BROKEN_VARIANT : state.charges();
        for (final Map<Integer, ProviderKey> set : this.chargeVariants) {
            // The first set containing the current key wins, so a key listed in two sets always
            // resolves through the earlier one.
            if (set.containsValue(current)) {
                ProviderKey target = set.get(slot);
                if (target == null && state.broken()) {
                    // Broken falls back to the empty-charge look when no dedicated broken entry
                    // exists.
                    target = set.get(0);
                }
                return Optional.ofNullable(target);
            }
        }
        return Optional.empty();
    }
}
