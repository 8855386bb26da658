package codes.castled.allium.tool.disarmer;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.charge.ChargeSettings;
import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// The built-in mob disarmer behavior; its settings are read via
/// [#parse(ConfigReader, ToolEnvironment)].
///
/// Permissions: `use` (granted to everyone by default) and `bypass` (discharge without
/// consuming charges; operators by default).
///
/// Texts: `no-permission`, the click results (`disarmed`, `disarmed-bypass`, `last-charge`,
/// `broke`, `broken`, `recharging`, `status`, `status-bypass`), the rejections (`player-target`,
/// `excluded`, `too-far`, `protected`, `protected-reason`) and the notices
/// (`single-item`, `update-failed`).
///
/// Sound: `disarm`.
public final class DisarmBehaviorType implements ToolBehaviorType<DisarmParameters> {

    /// The identifier a tool binds through its `behavior:` id.
    public static final String ID = "allium:disarm";

    /// The who-may-wield permission slot: holders may disarm
    public static final String PERMISSION_USE = "use";
    /// The bypass permission slot: discharges without consuming charges
    public static final String PERMISSION_BYPASS = "bypass";

    /// The shared no-permission text slot.
    public static final String MSG_NO_PERMISSION = "no-permission";
    /// Disarmed; the tool has this many charges left
    public static final String MSG_DISARMED = "disarmed";
    /// Disarmed by a bypass holder; the charge count is untouched
    public static final String MSG_DISARMED_BYPASS = "disarmed-bypass";
    /// Disarmed; the last charge was spent
    public static final String MSG_LAST_CHARGE = "last-charge";
    /// The use broke the tool
    public static final String MSG_BROKE = "broke";
    /// The tool is broken
    public static final String MSG_BROKEN = "broken";
    /// The tool is out of charges and recharges after a delay
    public static final String MSG_RECHARGING = "recharging";
    /// The charge readout of a non-bypass holder
    public static final String MSG_STATUS = "status";
    /// The charge readout of a bypass holder
    public static final String MSG_STATUS_BYPASS = "status-bypass";
    /// The target is a player; players are never disarmed
    public static final String MSG_PLAYER_TARGET = "player-target";
    /// The target's type is excluded by configuration
    public static final String MSG_EXCLUDED = "excluded";
    /// The target is beyond the configured radius
    public static final String MSG_TOO_FAR = "too-far";
    /// A protection plugin denies the click
    public static final String MSG_PROTECTED = "protected";
    /// A protection plugin denies the click, with a reason
    public static final String MSG_PROTECTED_REASON = "protected-reason";
    /// The slot holds a stack of more than one
    public static final String MSG_SINGLE_ITEM = "single-item";
    /// A tool update failed
    public static final String MSG_UPDATE_FAILED = "update-failed";

    /// The disarm cue
    public static final String SOUND_DISARM = "disarm";

    /// Charges a preset disarmer starts and refills with
    public static final int DEFAULT_MAX_CHARGES = 3;
    /// Seconds a preset disarmer waits between refills
    public static final long DEFAULT_RECHARGE_SECONDS = 120L;

    /// Preset interaction reach
    public static final double DEFAULT_RADIUS = 6D;

    /// Seconds a preset blocks picking up dropped gear
    public static final long DEFAULT_PICKUP_BLOCK_SECONDS = 120L;

    /// Preset double-click guard
    public static final long DEFAULT_CLICK_GUARD_MILLIS = 200L;
    /// Preset status text cooldown
    public static final long DEFAULT_STATUS_COOLDOWN_MILLIS = 1_000L;

    /// A preset's disarm cue: the breaking-shield sound at a slightly raised pitch.
    public static final ToolSound DEFAULT_DISARM_SOUND =
            new ToolSound("minecraft:item.shield.break", 1F, 1.2F);

    /// Upper bound on the pickup-block window, a year of seconds; keeps the later
    /// multiplication by 1000 far from overflow.
    private static final long MAX_SECONDS = 365L * 24L * 60L * 60L;

    /**
     * Insertion-ordered so the use slot always precedes bypass when the slots are listed.
     */
    private static final Map<String, PermissionDefault> PERMISSIONS = ordered(
            PERMISSION_USE, PermissionDefault.EVERYONE,
            PERMISSION_BYPASS, PermissionDefault.OPERATORS);

    /**
     * Built once and shared; every instance returns the same unmodifiable map.
     */
    private static final Map<String, String> MESSAGES = messages();

    private static final Map<String, ToolSound> SOUNDS =
            Map.of(SOUND_DISARM, DEFAULT_DISARM_SOUND);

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
    public DisarmParameters parse(final ConfigReader root, final ToolEnvironment environment) {
        // The charge count and pacing come from the shared charge section; max also bounds the
        // appearance variants below.
        final DisarmerRules rules = ChargeSettings.rules(root, DEFAULT_MAX_CHARGES, DEFAULT_RECHARGE_SECONDS);
        final int max = rules.maxCharges();

        final ConfigReader targets = root.section("targets");
        final double radius = targets.decimal("radius", DEFAULT_RADIUS, 0D, 64D);
        // Starts from the boss defaults; the list is replaced entirely, not merged, once
        // excluded-mobs is present.
        final List<String> excluded = new ArrayList<>(DisarmTargetPolicy.DEFAULT_EXCLUDED_TYPES);
        if (targets.has("excluded-mobs")) {
            // An explicitly present but empty list clears every exclusion, bosses included.
            excluded.clear();
            final List<String> raw = targets.stringList("excluded-mobs", List.of());
            for (int i = 0; i < raw.size(); i++) {
                final String type = DisarmTargetPolicy.normalizeType(raw.get(i));
                // A bad entry is reported and skipped; parsing continues, so one typo does not
                // drop the rest of the list.
                if (type == null || !environment.isEntityType(type)) {
                    targets.error("excluded-mobs[" + i + "]", "'" + raw.get(i) + "' is not an entity type");
                    continue;
                }
                excluded.add(type);
            }
        }
        final boolean excludeNpcs = targets.bool("exclude-npcs", true);

        // the pickup window is entered in seconds and clamped to a year, so the conversion
        // below cannot overflow
        final ConfigReader disarm = root.section("disarm");
        // choice already limits the spellings, but the fallback still covers an unmatched result.
        final DisarmDropRule dropRule = DisarmDropRule.fromConfig(disarm.choice(
                        "drop-rule", DisarmDropRule.SLOT_CHANCE.configName(),
                        List.of("always", "slot-chance")))
                .orElse(DisarmDropRule.SLOT_CHANCE);
        final long pickupBlockSeconds = disarm.whole("pickup-block-seconds",
                DEFAULT_PICKUP_BLOCK_SECONDS, 0L, MAX_SECONDS);

        final ConfigReader timing = root.section("timing");
        // Capped at 10 s so the ClickGuard millis-to-nanos multiplication stays in range.
        final long clickGuard = timing.whole("click-guard-millis", DEFAULT_CLICK_GUARD_MILLIS, 0L, 10_000L);
        final long statusCooldown = timing.whole("status-cooldown-millis", DEFAULT_STATUS_COOLDOWN_MILLIS, 0L, 3_600_000L);

        final List<Map<Integer, ProviderKey>> variants =
                ChargeSettings.variants(root.section("appearance"), max);
        // Seconds are converted to millis here; the MAX_SECONDS cap keeps this product well within
        // long range.
        return new DisarmParameters(rules, variants, radius, new DisarmTargetPolicy(excluded, excludeNpcs),
                dropRule, pickupBlockSeconds * 1000L, clickGuard, statusCooldown);
    }

    private static Map<String, String> messages() {
        final Map<String, String> slots = new LinkedHashMap<>();
        // no-permission uses the shared error key; all the other slots live under the
        // tool.mob-disarmer prefix.
        slots.put(MSG_NO_PERMISSION, "error.no-permission");
        for (final String slot : List.of(
                MSG_DISARMED, MSG_DISARMED_BYPASS, MSG_LAST_CHARGE, MSG_BROKE, MSG_BROKEN, MSG_RECHARGING,
                MSG_STATUS, MSG_STATUS_BYPASS, MSG_PLAYER_TARGET, MSG_EXCLUDED, MSG_TOO_FAR,
                MSG_PROTECTED, MSG_PROTECTED_REASON, MSG_SINGLE_ITEM, MSG_UPDATE_FAILED)) {
            // The key is the prefix plus the slot name, e.g. tool.mob-disarmer.too-far; DisarmTool
            // fails at construction if no built-in entry matches.
            slots.put(slot, "tool.mob-disarmer." + slot);
        }
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, PermissionDefault> ordered(final String k1, final PermissionDefault v1,
                                                          final String k2, final PermissionDefault v2) {
        final Map<String, PermissionDefault> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return Collections.unmodifiableMap(map);
    }
}
