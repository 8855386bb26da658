package codes.castled.allium.tool.disarmer;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/// Decides which entities a mob disarmer may strip.
///
/// Checks run in order: players first, then the mob fact, then NPC status (when NPCs are
/// excluded), then the excluded type list, which defaults to the bosses. Instances are
/// immutable.
public final class DisarmTargetPolicy {

    /// Default excluded entity types: the bosses
    public static final Set<String> DEFAULT_EXCLUDED_TYPES = Set.of(
            "minecraft:ender_dragon",
            "minecraft:wither",
            "minecraft:elder_guardian",
            "minecraft:warden");

    /// Why a target is or is not disarmable.
    public enum Verdict {
        /// The target may be disarmed
        ALLOWED,
        /// Players are never disarmed
        PLAYER,
        /// The target is not a mob
        NOT_A_MOB,
        /// The type is on the configured exclusion list
        EXCLUDED_TYPE,
        /// The target is an NPC
        NPC
    }

    /// The facts one evaluation needs.
    ///
    /// @param entityType the entity type, e.g. `minecraft:ender_dragon`
    /// @param player whether the target is a player
    /// @param mob whether the target is a mob at all
    /// @param npc whether the target is an NPC
    public record TargetFacts(String entityType, boolean player, boolean mob, boolean npc) {

        public TargetFacts {
            Objects.requireNonNull(entityType, "entityType");
        }
    }

    private final Set<String> excludedTypes;
    private final boolean excludeNpcs;

    /// @param excludedTypes entity types that may not be disarmed; normalized on the way in
    /// @param excludeNpcs whether NPCs may not be disarmed
    public DisarmTargetPolicy(final Collection<String> excludedTypes, final boolean excludeNpcs) {
        // A TreeSet drops the duplicates that normalization creates, e.g. "Wither" and
        // "minecraft:wither". Blank entries are discarded.
        final Set<String> normalized = new TreeSet<>();
        for (final String type : excludedTypes) {
            final String key = normalizeType(type);
            if (key != null) {
                normalized.add(key);
            }
        }
        this.excludedTypes = Set.copyOf(normalized);
        this.excludeNpcs = excludeNpcs;
    }

    /// Evaluate one target; the checks run in the order given in the class header.
    ///
    /// @param facts the target's facts
    /// @return the first failed check, or [Verdict#ALLOWED]
    public Verdict evaluate(final TargetFacts facts) {
        Objects.requireNonNull(facts, "facts");
        // Order matters: a player that also counts as a mob or an NPC must still read PLAYER, not
        // a later verdict.
        if (facts.player()) {
            return Verdict.PLAYER;
        }
        if (!facts.mob()) {
            return Verdict.NOT_A_MOB;
        }
        if (this.excludeNpcs && facts.npc()) {
            return Verdict.NPC;
        }
        // The type is normalized on lookup as well, so "WITHER" matches the stored
        // "minecraft:wither".
        final String type = normalizeType(facts.entityType());
        if (type != null && this.excludedTypes.contains(type)) {
            return Verdict.EXCLUDED_TYPE;
        }
        return Verdict.ALLOWED;
    }

    /// The normalized exclusion list
    ///
    /// @return the excluded entity types
    public Set<String> excludedTypes() {
        return this.excludedTypes;
    }

    /// Normalize an entity type into lowercase `namespace:path` form, adding the `minecraft`
    /// namespace when none is given.
    ///
    /// @param raw the entity type, possibly `null`
    /// @return the namespaced lowercase type, or `null` when `raw` is null or blank
    public static String normalizeType(final String raw) {
        if (raw == null) {
            return null;
        }
        final String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return null;
        }
        // Any colon counts as a namespace: "wither" becomes "minecraft:wither", while "mod:x" is
        // kept as is.
        return trimmed.indexOf(':') >= 0 ? trimmed : "minecraft:" + trimmed;
    }
}
