/*
 * Turns a tool's charges section into DisarmerRules and its charge-variants section into ordered
 * maps from charge count to provider item. Bad values are reported through the reader's error
 * method and then skipped or replaced, so parsing continues past them. The variants method checks
 * each count key against the max it is given, and it rejects any item that an earlier set already
 * uses.
 */
package codes.castled.allium.tool.charge;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.disarmer.DisarmerRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Parses the {@code charges:} and {@code appearance: charge-variants:} sections shared by chargeable tools. */
public final class ChargeSettings {

    /**
     * This is the upper bound for recharge-seconds: 365 days of 86,400 seconds each.
     */
    private static final long MAX_SECONDS = 31_536_000L;

    private ChargeSettings() {
    }

    /** Parses {@code charges:} into {@link DisarmerRules}, applying the given defaults. */
    public static DisarmerRules rules(ConfigReader root, int defaultMax, long defaultRechargeSeconds) {
        ConfigReader charges = root.section("charges");
        int max = charges.integer("max", defaultMax, 1, 1000);
        long rechargeSeconds = charges.whole("recharge-seconds", defaultRechargeSeconds, 0L, MAX_SECONDS);

        ConfigReader breakChance = charges.section("break-chance");
        String preset = breakChance.choice("preset", "none", List.of("none", "legacy", "custom"));
        double perCharge = breakChance.decimal("per-charge", 0.0, 0.0, 1.0);
        double finalCharge = breakChance.decimal("final-charge", 0.0, 0.0, 1.0);
        // Only preset custom keeps the chances read above. Otherwise any nonzero value is reported
        // and then replaced: legacy takes DisarmerRules.LEGACY's chances, and none sets both to
        // 0.0.
        if (!preset.equals("custom")) {
            if (perCharge != 0.0) {
                breakChance.error("per-charge", "is only used with preset: custom (preset is " + preset + ")");
            }
            if (finalCharge != 0.0) {
                breakChance.error("final-charge", "is only used with preset: custom (preset is " + preset + ")");
            }
            perCharge = preset.equals("legacy") ? DisarmerRules.LEGACY.perChargeBreakChance() : 0.0;
            finalCharge = preset.equals("legacy") ? DisarmerRules.LEGACY.finalChargeBreakChance() : 0.0;
        }
        // Recharge is stored in milliseconds, so 60 seconds becomes 60000.
        return new DisarmerRules(max, rechargeSeconds * 1000L, perCharge, finalCharge);
    }

    /**
     * Parses {@code appearance: charge-variants:}: named sets of {@code charge count -> provider
     * item}. Item references take the {@code nexo:}, {@code oraxen:} or {@code craftengine:} form;
     * an item may appear in only one set. The count {@code broken} is stored as {@code -1}.
     */
    public static List<Map<Integer, ProviderKey>> variants(ConfigReader appearance, int max) {
        List<Map<Integer, ProviderKey>> sets = new ArrayList<>();
        if (!appearance.has("charge-variants")) {
            return sets;
        }
        ConfigReader root = appearance.section("charge-variants");
        // Holds the items used by earlier sets. It is filled only after a set finishes, so a
        // repeat inside one set is not treated as a cross-set clash.
        Set<ProviderKey> seen = new LinkedHashSet<>();
        for (String setName : root.keys()) {
            ConfigReader set = root.section(setName);
            Map<Integer, ProviderKey> parsed = new LinkedHashMap<>();
            for (String countKey : set.keys()) {
                Integer count = count(countKey, max);
                String raw = set.string(countKey, null);
                // The count is checked before the value, so an invalid count is reported even when
                // its value is empty. A valid count with no value is skipped without an error.
                if (count == null) {
                    set.error(countKey, "must be a charge count from 0 to " + max + ", or broken");
                    continue;
                }
                if (raw == null) {
                    continue;
                }
                ProviderKey key;
                try {
                    key = ProviderKey.parse(raw.trim());
                } catch (IllegalArgumentException e) {
                    set.error(countKey, "invalid item reference '" + raw + "' (" + e.getMessage() + ")");
                    continue;
                }
                if (key.isVanilla() || key.isAllium()) {
                    set.error(countKey, "'" + raw + "' must be a provider item (nexo:, oraxen: or craftengine:); "
                            + "built-in tools show their charges by model instead");
                    continue;
                }
                // A key that is in seen but not in this set came from an earlier set and is
                // rejected. The same item under two counts of one set is accepted.
                if (seen.contains(key) && !parsed.containsValue(key)) {
                    set.error(countKey, key + " is already in another variant set");
                    continue;
                }
                parsed.put(count, key);
            }
            seen.addAll(parsed.values());
            // Sets whose entries were all rejected are dropped, so list positions count only
            // non-empty sets.
            if (!parsed.isEmpty()) {
                sets.add(parsed);
            }
        }
        return sets;
    }

    /**
     * Returns -1 for broken in any letter case, the number if it is from 0 to max, and null
     * otherwise. For example, with max 3, "4" and "x" give null and "Broken" gives -1.
     */
    private static Integer count(String raw, int max) {
        String trimmed = raw.trim();
        if ("broken".equals(trimmed.toLowerCase(Locale.ROOT))) {
            return -1;
        }
        try {
            int count = Integer.parseInt(trimmed);
            return count >= 0 && count <= max ? count : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
