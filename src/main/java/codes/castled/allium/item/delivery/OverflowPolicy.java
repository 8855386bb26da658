/*
 * Config-selected rule for items that do not fit an inventory: fromConfig parses the setting, and
 * decide turns a fit plan into the action to take.
 */
package codes.castled.allium.item.delivery;

import java.util.Locale;
import java.util.Optional;

public enum OverflowPolicy {
    DROP("drop"),
    REFUSE("refuse"),
    PARTIAL("partial");

    private final String configName;

    OverflowPolicy(final String configName) {
        this.configName = configName;
    }

    public String configName() {
        return this.configName;
    }

    public static Optional<OverflowPolicy> fromConfig(final String raw) {
        if (raw == null) return Optional.empty();
        // Trimmed and lower-cased with the root locale, so " DROP " matches drop; null or any
        // unknown name gives empty.
        final String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (final OverflowPolicy policy : values()) {
            if (policy.configName.equals(normalized)) return Optional.of(policy);
        }
        return Optional.empty();
    }

    public Decision decide(final InventoryFit.Plan plan) {
        // A plan that fits everything always inserts, whatever the policy.
        if (plan.fitsAll()) return Decision.INSERT;
        return switch (this) {
            case DROP -> Decision.INSERT_THEN_DROP;
            case REFUSE -> Decision.REFUSE;
            case PARTIAL -> Decision.INSERT_PARTIAL;
        };
    }

    public enum Decision {
        INSERT,
        INSERT_THEN_DROP,
        REFUSE,
        INSERT_PARTIAL
    }
}
