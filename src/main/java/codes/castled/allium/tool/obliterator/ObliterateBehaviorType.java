/*
 * Defines the obliterate-phantoms behavior: four fixed slot tables (permissions, messages, sounds,
 * particles), built once in static fields and returned as-is by the slot getters, plus a parse
 * step that turns a config tree into an ObliterateParameters record. Parsing reads the charge
 * rules first, then the targets, kill, timing, legacy and appearance sections. A bad entity-types
 * entry is reported through the section's error method and left out of the target set.
 * ObliterateTool checks a definition against ID and resolves every message slot declared here.
 */
package codes.castled.allium.tool.obliterator;

import codes.castled.allium.tool.charge.ChargeSettings;
import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;
import codes.castled.allium.tool.disarmer.DisarmTargetPolicy;
import codes.castled.allium.tool.disarmer.DisarmerRules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tool behavior type {@code allium:obliterate_phantoms}: parses the obliterator's settings and
 * declares its permission, message, sound and particle slots.
 */
public final class ObliterateBehaviorType implements ToolBehaviorType<ObliterateParameters> {
    /**
     * ObliterateTool rejects any definition whose behavior is not exactly this string.
     */
    public static final String ID = "allium:obliterate_phantoms";

    /**
     * Permission slot names; each is a key of permissionSlots and is passed to
     * definition.permission by ObliterateTool.
     */
    public static final String PERMISSION_USE = "use";
    public static final String PERMISSION_BYPASS = "bypass";
    /**
     * Message slot names; every one is a key of messageSlots, and ObliterateTool.message throws
     * for any name not listed in messages().
     */
    public static final String MSG_NO_PERMISSION = "no-permission";
    public static final String MSG_OBLITERATED = "obliterated";
    public static final String MSG_OBLITERATED_BYPASS = "obliterated-bypass";
    public static final String MSG_NOTHING_IN_RANGE = "nothing-in-range";
    public static final String MSG_PROTECTED = "protected";
    public static final String MSG_LAST_CHARGE = "last-charge";
    public static final String MSG_BROKE = "broke";
    public static final String MSG_BROKEN = "broken";
    public static final String MSG_RECHARGING = "recharging";
    public static final String MSG_SINGLE_ITEM = "single-item";
    public static final String MSG_UPDATE_FAILED = "update-failed";

    /**
     * Sound and particle slot names, each given a default in sounds() or particles().
     */
    public static final String SOUND_OBLITERATE = "obliterate";
    public static final String SOUND_RECHARGING = "recharging";

    public static final String PARTICLES_TARGET = "target";
    public static final String PARTICLES_USER = "user";

    /**
     * Fallback values handed to the config reads; the radius and max-targets defaults fall inside
     * the bounds given to those reads (1 to 128 and 1 to 256).
     */
    public static final int DEFAULT_MAX_CHARGES = 3;
    public static final long DEFAULT_RECHARGE_SECONDS = 120L;
    public static final double DEFAULT_RADIUS = 64.0;
    public static final int DEFAULT_MAX_TARGETS = 64;

    /**
     * Built once when the class loads and shared by every instance; each map is unmodifiable, so
     * the getters can return the same object.
     */
    private static final Map<String, PermissionDefault> PERMISSIONS = permissions();
    private static final Map<String, String> MESSAGES = messages();
    private static final Map<String, ToolSound> SOUNDS = sounds();
    private static final Map<String, List<String>> PARTICLES = particles();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Map<String, PermissionDefault> permissionSlots() {
        return PERMISSIONS;
    }

    @Override
    public Map<String, String> messageSlots() {
        return MESSAGES;
    }

    @Override
    public Map<String, ToolSound> soundSlots() {
        return SOUNDS;
    }

    @Override
    public Map<String, List<String>> particleSlots() {
        return PARTICLES;
    }

    @Override
    public ObliterateParameters parse(ConfigReader root, ToolEnvironment environment) {
        // Read before everything else because rules.maxCharges() is later passed in to parse the
        // charge variants.
        DisarmerRules rules = ChargeSettings.rules(root,
                DEFAULT_MAX_CHARGES, DEFAULT_RECHARGE_SECONDS);

        ConfigReader targets = root.section("targets");
        double radius = targets.decimal("radius", DEFAULT_RADIUS, 1.0D, 128.0D);
        // A LinkedHashSet keeps the accepted types in first-seen order, and entries that normalize
        // to the same id are kept once.
        Set<String> types = new LinkedHashSet<>();
        // When the key is absent the tool targets phantoms only.
        List<String> raw = targets.stringList("entity-types", List.of("phantom"));
        for (int i = 0; i < raw.size(); i++) {
            String type = DisarmTargetPolicy.normalizeType(raw.get(i));
            // A null from normalization and an unknown type both get the same error, keyed by
            // index and quoting the original text, e.g. entity-types[2].
            if (type == null || !environment.isEntityType(type)) {
                targets.error("entity-types[" + i + "]", "'" + raw.get(i)
                        + "' is not an entity type");
            } else if (type.equals("minecraft:player")) {
                targets.error("entity-types[" + i + "]", "players can never be targets");
            } else {
                types.add(type);
            }
        }
        // Tests the raw list, not the accepted set: an explicit empty list hits this error, while
        // a list whose every entry was rejected only gets the per-entry errors.
        if (raw.isEmpty()) {
            targets.error("entity-types", "must name at least one entity type");
        }
        boolean requireUnnamed = targets.bool("require-unnamed", true);
        boolean excludeNpcs = targets.bool("exclude-npcs", true);
        int maxTargets = targets.integer("max-targets", DEFAULT_MAX_TARGETS, 1, 256);

        // Collapsed to a boolean when the record is built: true only for "attributed".
        String kill = root.choice("kill", "attributed",
                List.of("attributed", "silent"));

        ConfigReader timing = root.section("timing");
        // The click guard is capped at ten seconds and the status cooldown at one hour (3,600,000
        // ms); zero is allowed for both.
        long clickGuard = timing.whole("click-guard-millis", 200L, 0L, 10_000L);
        long statusCooldown = timing.whole("status-cooldown-millis", 1_000L, 0L, 3_600_000L);

        ConfigReader legacy = root.section("legacy");
        boolean importLegacy = legacy.bool("import", true);

        // Arguments are positional and must follow the record's component order.
        return new ObliterateParameters(rules,
                ChargeSettings.variants(root.section("appearance"), rules.maxCharges()),
                radius, types, requireUnnamed, excludeNpcs, maxTargets,
                kill.equals("attributed"), clickGuard, statusCooldown, importLegacy);
    }

    /**
     * Use is granted to everyone by default; bypass to operators only.
     */
    private static Map<String, PermissionDefault> permissions() {
        Map<String, PermissionDefault> map = new LinkedHashMap<>();
        map.put(PERMISSION_USE, PermissionDefault.EVERYONE);
        map.put(PERMISSION_BYPASS, PermissionDefault.OPERATORS);
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, String> messages() {
        Map<String, String> slots = new LinkedHashMap<>();
        // no-permission points at a shared error key; every other slot maps under a common prefix,
        // e.g. broke becomes tool.phantom-obliterator.broke.
        slots.put(MSG_NO_PERMISSION, "error.no-permission");
        for (String slot : List.of(MSG_OBLITERATED, MSG_OBLITERATED_BYPASS,
                MSG_NOTHING_IN_RANGE, MSG_PROTECTED, MSG_LAST_CHARGE, MSG_BROKE,
                MSG_BROKEN, MSG_RECHARGING, MSG_SINGLE_ITEM, MSG_UPDATE_FAILED)) {
            slots.put(slot, "tool.phantom-obliterator." + slot);
        }
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, ToolSound> sounds() {
        Map<String, ToolSound> map = new LinkedHashMap<>();
        map.put(SOUND_OBLITERATE, new ToolSound(
                "minecraft:entity.evoker.cast_spell", 1.0F, 0.65F));
        map.put(SOUND_RECHARGING, new ToolSound(
                "minecraft:block.note_block.bass", 0.6F, 0.6F));
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, List<String>> particles() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put(PARTICLES_TARGET, List.of("soul_fire_flame", "reverse_portal"));
        map.put(PARTICLES_USER, List.of("enchant"));
        return Collections.unmodifiableMap(map);
    }
}
