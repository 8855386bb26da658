package codes.castled.allium.tool.obliterator;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ToolParameters;
import codes.castled.allium.tool.disarmer.DisarmerCharges;
import codes.castled.allium.tool.disarmer.DisarmerRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Behavior parameters of the obliterator.
 *
 * <p>{@code appearance.charge-variants} is a list of texture sets, each mapping the remaining
 * charge count (and {@code -1}) to the provider key the item is re-pointed at. Every key across
 * every set is reported as an {@link ToolParameters#extraAppearances() extra appearance}.
 *
 * @param rules the charge/cooldown rules shared with the disarmer family
 * @param chargeVariants one charge→texture table per set, keyed by charge count, with
 *     {@code -1} naming the broken variant
 * @param radius how far the tool reaches
 * @param entityTypes the entity types the tool targets
 * @param requireUnnamed whether named mobs are excluded
 * @param excludeNpcs whether NPCs are excluded
 * @param maxTargets the candidate cap per use
 * @param attributedKill whether the kill is attributed rather than silent
 * @param clickGuardMillis the click-spam guard
 * @param statusCooldownMillis the per-player cooldown on status messages
 * @param importLegacy whether legacy data is imported
 */
public record ObliterateParameters(DisarmerRules rules,
        List<Map<Integer, ProviderKey>> chargeVariants,
        double radius, Set<String> entityTypes,
        boolean requireUnnamed, boolean excludeNpcs, int maxTargets,
        boolean attributedKill, long clickGuardMillis,
        long statusCooldownMillis, boolean importLegacy) implements ToolParameters {

    public ObliterateParameters {
        Objects.requireNonNull(rules, "rules");
        // The sets are copied so the record stays immutable; Set.copyOf also rejects null entries.
        entityTypes = Set.copyOf(entityTypes);
        List<Map<Integer, ProviderKey>> sets = new ArrayList<>();
        for (Map<Integer, ProviderKey> set : chargeVariants) {
            // Each table is copied into a LinkedHashMap, which keeps its order and, unlike
            // Map.copyOf, allows null values.
            sets.add(Collections.unmodifiableMap(new LinkedHashMap<>(set)));
        }
        chargeVariants = List.copyOf(sets);
    }

    @Override
    public Set<ProviderKey> extraAppearances() {
        Set<ProviderKey> keys = new LinkedHashSet<>();
        // A key that appears in several sets is reported only once.
        chargeVariants.forEach(set -> keys.addAll(set.values()));
        return keys;
    }

    /**
     * The variant for {@code state} from the set containing {@code current}; empty when no set
     * contains it or the set has no entry for the state.
     */
    public Optional<ProviderKey> variantFor(ProviderKey current, DisarmerCharges state) {
        // A broken state is looked up under -1 and ignores the stored charge count.
        int slot = state.broken() ? -1 : state.charges();
        for (Map<Integer, ProviderKey> set : chargeVariants) {
            // The first set that contains the current key wins, so a key shared by two sets always
            // resolves through the earlier one.
            if (set.containsValue(current)) {
                ProviderKey target = set.get(slot);
                // A broken tool without a -1 entry falls back to the zero-charge variant.
                if (target == null && state.broken()) {
                    target = set.get(0);
                }
                return Optional.ofNullable(target);
            }
        }
        return Optional.empty();
    }
}
