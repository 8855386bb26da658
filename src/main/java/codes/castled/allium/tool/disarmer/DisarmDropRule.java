package codes.castled.allium.tool.disarmer;

import java.util.Locale;
import java.util.Optional;

/// How one stripped mob equipment slot decides whether it drops.
public enum DisarmDropRule {

    /// Every stripped slot drops, independent of its chance
    ALWAYS("always"),

    /// A slot drops when guaranteed or when its drop chance rule passes
    SLOT_CHANCE("slot-chance");

    private final String configName;

    DisarmDropRule(final String configName) {
        this.configName = configName;
    }

    /// The config spelling this rule is selected with
    ///
    /// @return the lowercase config identifier
    public String configName() {
        return this.configName;
    }

    /// Decide whether one stripped slot drops.
    ///
    /// Under [#ALWAYS] every stripped slot drops; under [#SLOT_CHANCE] a slot drops when it
    /// is guaranteed or when [DropChanceRule] accepts the roll against its chance.
    ///
    /// @param slotChance the mob's equipment drop chance for the slot
    /// @param guaranteed whether the gear is guaranteed to drop
    /// @param roll the random roll
    /// @return whether the slot drops
    public boolean drops(final float slotChance, final boolean guaranteed, final float roll) {
        // ALWAYS short-circuits, so under that rule the roll and chance are never consulted.
        return this == ALWAYS || guaranteed || DropChanceRule.drops(slotChance, roll);
    }

    /// Match a config spelling to a rule; accepts `_` separators too and is
    /// case-insensitive.
    ///
    /// @param raw the configured spelling, possibly `null`
    /// @return the rule, or empty when null or unknown
    public static Optional<DisarmDropRule> fromConfig(final String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // " Slot_Chance " normalizes to "slot-chance". The ROOT locale keeps case folding
        // independent of the server locale.
        final String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (final DisarmDropRule rule : values()) {
            if (rule.configName.equals(normalized)) {
                return Optional.of(rule);
            }
        }
        return Optional.empty();
    }
}
