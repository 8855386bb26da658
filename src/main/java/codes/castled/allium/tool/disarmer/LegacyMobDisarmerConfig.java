/*
 * Translates a flat legacy mob disarmer config map into the new dotted setting paths using a fixed
 * old-to-new key table. migrate walks each top-level entry, flattens a nested break-chance map
 * into break-chance.<child> keys, and looks every key up in PATHS. Hits land in the result under
 * their new path with the value unchanged, while misses are collected by their old name so callers
 * can report them.
 */
package codes.castled.allium.tool.disarmer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LegacyMobDisarmerConfig {
    public static final Map<String, String> PATHS = paths();

    private LegacyMobDisarmerConfig() { }

    public static Migration migrate(Map<String, ?> legacy) {
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> unmapped = new ArrayList<>();
        // Results keep the legacy map's iteration order, because the output map is linked and is
        // filled in that order.
        for (Map.Entry<String, ?> entry : legacy.entrySet()) {
            String key = entry.getKey();
            // Only a map-valued break-chance is flattened; a plain value falls through and is
            // looked up as break-chance itself, which has no table entry and so is reported
            // unmapped.
            if (key.equals("break-chance") && entry.getValue() instanceof Map<?, ?> breakChance) {
                for (Map.Entry<?, ?> nested : breakChance.entrySet()) {
                    String path = PATHS.get("break-chance." + nested.getKey());
                    if (path == null) {
                        unmapped.add("break-chance." + nested.getKey());
                    } else {
                        values.put(path, nested.getValue());
                    }
                }
                continue;
            }
            String path = PATHS.get(key);
            if (path == null) {
                unmapped.add(key);
            } else {
                values.put(path, entry.getValue());
            }
        }
        return new Migration(values, unmapped);
    }

    /**
     * The constructor copies both collections into read-only ones, so later changes to the
     * caller's map or list don't reach the result.
     */
    public record Migration(Map<String, Object> values, List<String> unmapped) {
        public Migration {
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            unmapped = List.copyOf(unmapped);
        }
    }

    private static Map<String, String> paths() {
        Map<String, String> paths = new LinkedHashMap<>();
        paths.put("enabled", "enabled");
        paths.put("appearance", "appearance.default");
        paths.put("aliases", "appearance.aliases");
        paths.put("charge-variants", "appearance.charge-variants");
        paths.put("max-charges", "charges.max");
        paths.put("recharge-seconds", "charges.recharge-seconds");
        paths.put("break-chance.preset", "charges.break-chance.preset");
        paths.put("break-chance.per-charge", "charges.break-chance.per-charge");
        paths.put("break-chance.final-charge", "charges.break-chance.final-charge");
        paths.put("radius", "targets.radius");
        paths.put("excluded-mobs", "targets.excluded-mobs");
        paths.put("exclude-npcs", "targets.exclude-npcs");
        paths.put("drop-rule", "disarm.drop-rule");
        paths.put("pickup-block-seconds", "disarm.pickup-block-seconds");
        paths.put("click-guard-millis", "timing.click-guard-millis");
        paths.put("status-cooldown-millis", "timing.status-cooldown-millis");
        paths.put("sound", "sounds.disarm.sound");
        return Collections.unmodifiableMap(paths);
    }
}
