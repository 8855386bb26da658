/*
 * Declares the power tool behavior: its id, the permission and message slots with their defaults,
 * and a parser that turns a config section into PowerToolParameters. parseParameters reads the
 * uses, timing and bindings sections and sends each trigger key to parseBinding. parseBinding
 * reads that binding's conditions and cooldown, then sends each action map to parseAction;
 * parseDurationField reads duration values at both levels. Problems are recorded with error calls
 * on the current reader instead of being thrown, and parsing goes on with fallback values so that
 * one pass reports every problem. Errors from each action's own reader are copied onto the binding
 * reader under an "actions[i]" key.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.definition.PermissionDefault;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Defines the {@code allium:powertool} behavior.
 * <p>
 * A power tool carries per-trigger bindings described in the tool definition. Each
 * {@link PowerToolBinding} holds an ordered list of actions along with the rules that
 * decide when the binding applies.
 */
public final class PowerToolBehaviorType implements ToolBehaviorType<PowerToolParameters> {

    public static final String ID = "allium:powertool";

    public static final String INLINE_BEHAVIOR_ID = "allium:powertool_inline";

    public static final String PERM_USE = "use";
    public static final String PERM_BYPASS = "bypass";

    public static final String MSG_NO_PERMISSION = "no-permission";
    public static final String MSG_COOLDOWN = "cooldown";
    public static final String MSG_NO_USES = "no-uses";
    public static final String MSG_RECHARGING = "recharging";
    public static final String MSG_SINGLE_ITEM = "single-item";

    /**
     * Checked against the normalized type: 1 to 64 characters drawn from lowercase letters,
     * digits, underscore, colon and hyphen, so "msg:send" passes and "Say Hi" fails.
     */
    private static final Pattern ACTION_TYPE = Pattern.compile("^[a-z0-9_:-]{1,64}$");
    /**
     * Allows 1 to 128 characters in total, starting with a letter or digit, so "allium.use" passes
     * and ".use" fails; it is matched against the trimmed, lowercased node.
     */
    private static final Pattern PERM_NODE = Pattern.compile("^[a-z0-9][a-z0-9_.-]{0,127}$");

    private static final Map<String, PermissionDefault> PERMISSIONS;
    private static final Map<String, String> MESSAGES;

    static {
        // Built in a LinkedHashMap and then copied with Map.copyOf, so the map returned by
        // permissionSlots cannot be modified.
        Map<String, PermissionDefault> perms = new LinkedHashMap<>();
        perms.put(PERM_USE, PermissionDefault.EVERYONE);
        perms.put(PERM_BYPASS, PermissionDefault.OPERATORS);
        PERMISSIONS = Map.copyOf(perms);

        Map<String, String> msgs = new LinkedHashMap<>();
        // Maps each message slot to a message key; no-permission uses a shared error key, while
        // the others sit under tool.powertool.
        msgs.put(MSG_NO_PERMISSION, "error.no-permission");
        msgs.put(MSG_COOLDOWN, "tool.powertool.cooldown");
        msgs.put(MSG_NO_USES, "tool.powertool.no-uses");
        msgs.put(MSG_RECHARGING, "tool.powertool.recharging");
        msgs.put(MSG_SINGLE_ITEM, "tool.powertool.single-item");
        MESSAGES = Map.copyOf(msgs);
    }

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
        return Map.of();
    }

    @Override
    public PowerToolParameters parse(ConfigReader root, ToolEnvironment environment) {
        return parseParameters(root);
    }

    // --- Parameter parsing ----------------------------------------------------------

    /** Parses the behavior's parameter section into {@link PowerToolParameters}, collecting errors on {@code root}. */
    public static PowerToolParameters parseParameters(ConfigReader root) {
        // Used unchanged when there is no uses section.
        PowerToolUses uses = PowerToolUses.UNLIMITED;
        if (root.has("uses")) {
            ConfigReader usesSection = root.section("uses");
            // The allowed range -1..10000 still admits 0, so 0 is reported separately here; the
            // value is still passed on to PowerToolUses.
            int max = usesSection.integer("max", -1, -1, 10_000);
            if (max == 0) {
                usesSection.error("max", "must be -1 (unlimited) or between 1 and 10000 (got 0)");
            }
            boolean consumeOnEmpty = usesSection.bool("consume-on-empty", false);
            int rechargeSeconds = usesSection.integer("recharge-seconds", 0, 0, 86_400);
            // Defaults to true only for limited uses that are not consumed when empty: max 5 with
            // consume-on-empty false gives true, and max -1 gives false.
            boolean requireSingle = usesSection.bool("require-single-item", max > 0 && !consumeOnEmpty);
            boolean bypassable = usesSection.bool("bypassable", true);
            uses = new PowerToolUses(max, consumeOnEmpty, rechargeSeconds, requireSingle, bypassable);
        }

        // 100 ms applies when the timing section is absent; an explicit value must fall within
        // 0..10000.
        long clickGuardMillis = 100L;
        if (root.has("timing")) {
            ConfigReader timing = root.section("timing");
            clickGuardMillis = timing.whole("click-guard-millis", 100L, 0L, 10_000L);
        }

        // A LinkedHashMap keeps the bindings in the order their keys appear in the config.
        Map<PowerToolTrigger, PowerToolBinding> bindings = new LinkedHashMap<>();
        if (root.has("bindings")) {
            ConfigReader bindingsSection = root.section("bindings");
            for (String triggerKey : bindingsSection.keys()) {
                PowerToolTrigger trigger = PowerToolTrigger.parse(triggerKey);
                // Keys that PowerToolTrigger.parse cannot resolve are reported with the list of
                // canonical ids and then skipped.
                if (trigger == null) {
                    bindingsSection.error(triggerKey, "unknown trigger '" + triggerKey + "'; expected one of "
                            + String.join(", ", PowerToolTrigger.canonicalIds()));
                    continue;
                }
                ConfigReader b = bindingsSection.section(triggerKey);
                PowerToolBinding binding = parseBinding(trigger, b);
                // A binding with no actions is dropped here without a new error, because
                // parseBinding has already reported the problem with its actions.
                if (binding == null || binding.actions().isEmpty()) {
                    continue;
                }
                // Two different keys can resolve to the same trigger; the first one is kept and
                // later ones are reported. The duplicate was still parsed, so its own errors are
                // recorded as well.
                if (bindings.containsKey(trigger)) {
                    bindingsSection.error(triggerKey, "duplicate trigger binding '" + trigger.id() + "'");
                    continue;
                }
                bindings.put(trigger, binding);
            }
        }

        return new PowerToolParameters(uses, clickGuardMillis, bindings);
    }

    private static PowerToolBinding parseBinding(PowerToolTrigger trigger, ConfigReader b) {
        // The node is validated in trimmed, lowercased form and stored in that same form. A blank
        // value skips the check, and the PowerToolBinding constructor turns it into null.
        String requirePermission = b.string("require-permission", null);
        if (requirePermission != null && !requirePermission.isBlank()
                && !PERM_NODE.matcher(requirePermission.trim().toLowerCase(Locale.ROOT)).matches()) {
            b.error("require-permission", "'" + requirePermission + "' is not a valid permission node");
        }

        // When the key is absent, the trigger supplies the default for whether the interaction is
        // cancelled.
        boolean cancelInteraction = b.bool("cancel-interaction", trigger.defaultCancelInteraction());

        String hand = b.choice("hand", PowerToolBinding.HAND_MAIN,
                java.util.List.of(PowerToolBinding.HAND_MAIN, PowerToolBinding.HAND_OFF, PowerToolBinding.HAND_BOTH));
        String sneak = b.choice("sneak", PowerToolBinding.SNEAK_ANY,
                java.util.List.of(PowerToolBinding.SNEAK_ANY, PowerToolBinding.SNEAK_REQUIRE,
                        PowerToolBinding.SNEAK_DISALLOW));
        // World names are kept as written; matchesWorld compares them case-insensitively, and an
        // empty list matches every world.
        java.util.List<String> worlds = b.stringList("worlds", java.util.List.of());

        java.util.List<String> fishing = new java.util.ArrayList<>();
        // Unknown states are reported and dropped. Accepted entries are stored raw and
        // canonicalized by the PowerToolBinding constructor, so ["hook", "caught-entity"] becomes
        // ["caught-entity"].
        for (String state : b.stringList("fishing", java.util.List.of())) {
            if (PowerToolBinding.fishState(state) == null) {
                b.error("fishing", "unknown fishing state '" + state + "'; expected "
                        + String.join(", ", PowerToolBinding.FISH_STATES));
                continue;
            }
            fishing.add(state);
        }
        // A fishing filter on any other trigger is reported as an error, but the filter is still
        // kept in the binding.
        if (!fishing.isEmpty() && trigger != PowerToolTrigger.ON_FISH) {
            b.error("fishing", "only applies to the " + PowerToolTrigger.ON_FISH.id() + " trigger");
        }

        // A value of 0 means no cooldown, since hasCooldown requires a value above 0.
        long cooldownMillis = parseDurationField(b, "cooldown", 0L);
        String scopeRaw = b.choice("cooldown-scope", PowerToolCooldownScope.PLAYER.id(),
                java.util.List.of("player", "item", "global"));
        // If parse returns null, the constructor call below falls back to the PLAYER scope.
        PowerToolCooldownScope scope = PowerToolCooldownScope.parse(scopeRaw);
        String cooldownId = b.string("cooldown-id", null);
        String cooldownMessage = b.string("cooldown-message", null);
        boolean visualCooldown = b.bool("visual-cooldown", false);
        boolean consumeUse = b.bool("consume-use", true);

        java.util.List<PowerToolAction> actions = new java.util.ArrayList<>();
        // Three cases follow: a missing value is reported as required, a list is parsed element by
        // element, and any other shape is reported as an error.
        Object rawActions = b.raw("actions").orElse(null);
        if (rawActions == null) {
            b.error("actions", "is required and must contain at least one action");
        } else if (rawActions instanceof java.util.List<?> list) {
            // An empty list is reported, and the resulting binding, having no actions, is then
            // discarded by parseParameters.
            if (list.isEmpty()) {
                b.error("actions", "must contain at least one action");
            }
            for (int i = 0; i < list.size(); i++) {
                Object elem = list.get(i);
                if (elem instanceof Map<?, ?> map) {
                    // Each action map gets its own reader. Errors from parseAction and
                    // rejectUnknown are re-reported on the binding reader under a key such as
                    // "actions[2]".
                    ConfigReader ar = ConfigReader.of(map);
                    PowerToolAction action = parseAction(ar);
                    ar.rejectUnknown();
                    for (String err : ar.errors()) {
                        b.error("actions[" + i + "]", err);
                    }
                    // parseAction returns null only for a missing or invalid type; actions that
                    // had other errors are still added.
                    if (action != null) {
                        actions.add(action);
                    }
                } else {
                    b.error("actions[" + i + "]", "must be a section of action settings");
                }
            }
        } else {
            b.error("actions", "must be a list of action maps");
        }

        return new PowerToolBinding(
                trigger,
                requirePermission == null ? null : requirePermission.trim().toLowerCase(Locale.ROOT),
                cancelInteraction,
                hand,
                sneak,
                worlds,
                fishing,
                cooldownMillis,
                scope == null ? PowerToolCooldownScope.PLAYER : scope,
                cooldownId,
                cooldownMessage,
                visualCooldown,
                consumeUse,
                actions);
    }

    private static PowerToolAction parseAction(ConfigReader ar) {
        // The shorthand {command: "say hi"} yields type "command" with value "say hi".
        String commandShorthand = ar.has("command") ? ar.string("command", null) : null;
        // An explicit type takes precedence; the shorthand supplies the type only when the type
        // key is absent.
        String rawType = ar.has("type") ? ar.string("type", null) : (commandShorthand != null ? "command" : null);
        if (rawType == null || rawType.isBlank()) {
            ar.error("type", "is required (or provide 'command')");
            return null;
        }
        String type = PowerToolAction.normalizeType(rawType);
        if (!ACTION_TYPE.matcher(type).matches()) {
            ar.error("type", "'" + rawType + "' is not a valid action type");
            return null;
        }

        // The value key takes precedence over the shorthand, so {type: message, command: x, value:
        // y} yields value y.
        String value = ar.has("value") ? ar.string("value", null) : commandShorthand;
        boolean consoleType = "console".equals(type);
        String asRaw = ar.choice("as", consoleType ? "console" : "player",
                java.util.List.of("player", "console"));
        boolean asConsole = "console".equals(asRaw) || consoleType;

        // These eight types need a non-blank value; a missing value is reported, but the action is
        // still built.
        if (("command".equals(type) || consoleType || "message".equals(type)
                || "actionbar".equals(type) || "sound".equals(type)
                || "particle".equals(type) || "potion".equals(type)
                || "grant".equals(type))
                && (value == null || value.isBlank())) {
            ar.error("value", "is required for action type '" + type + "'");
        }
        // Only the first invalid entry in a grant value is reported.
        if ("grant".equals(type) && value != null && !value.isBlank()) {
            String invalid = PowerToolGrants.firstInvalid(value);
            if (invalid != null) {
                ar.error("value", "'" + invalid + "' is not a permission node or weight:node");
            }
        }

        long cooldownMillis = parseDurationField(ar, "cooldown", 0L);
        String scopeRaw = ar.choice("cooldown-scope", PowerToolCooldownScope.PLAYER.id(),
                java.util.List.of("player", "item", "global"));
        PowerToolCooldownScope scope = PowerToolCooldownScope.parse(scopeRaw);
        String cooldownId = ar.string("cooldown-id", null);

        long delayMillis = parseDurationField(ar, "delay", 0L);
        // The delay is read as a duration in milliseconds and stored on the action as ticks via
        // millisToTicks.
        long delayTicks = PowerToolDurations.millisToTicks(delayMillis);

        String requirePermission = ar.string("require-permission", null);
        if (requirePermission != null && !requirePermission.isBlank()
                && !PERM_NODE.matcher(requirePermission.trim().toLowerCase(Locale.ROOT)).matches()) {
            ar.error("require-permission", "'" + requirePermission + "' is not a valid permission node");
        }

        boolean required = ar.bool("required", false);
        if (required && delayMillis > 0) {
            // Whether a deferred action actually happened is only known once it runs, so a
            // delayed action cannot be marked as required.
            ar.error("required", "a required action cannot have a delay: whether it worked is only known afterwards");
        }

        // Per-type parameters: raw values kept as parsed, without coercion.
        Map<String, Object> params = new LinkedHashMap<>();
        // Entries with a null key or null value are skipped, and keys are converted with
        // String.valueOf.
        if (ar.has("params")) {
            Object rawParams = ar.raw("params").orElse(null);
            if (rawParams instanceof Map<?, ?> map) {
                map.forEach((k, v) -> {
                    if (k != null && v != null) {
                        params.put(String.valueOf(k), v);
                    }
                });
            } else if (rawParams != null) {
                ar.error("params", "must be a section of action parameters");
            }
        }

        return new PowerToolAction(
                type,
                value,
                asConsole,
                cooldownMillis,
                scope == null ? PowerToolCooldownScope.PLAYER : scope,
                cooldownId,
                delayTicks,
                requirePermission == null ? null : requirePermission.trim().toLowerCase(Locale.ROOT),
                params,
                required);
    }

    /**
     * Reads a duration field that may be written as a bare number (milliseconds) or as a
     * human duration such as {@code 5s}/{@code 500ms}.
     */
    private static long parseDurationField(ConfigReader reader, String key, long fallback) {
        if (!reader.has(key)) {
            return fallback;
        }
        // An explicit null is treated like a missing key and returns the fallback without an
        // error.
        Object raw = reader.raw(key).orElse(null);
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            // longValue drops any fractional part, so 2.7 becomes 2 milliseconds.
            long val = number.longValue();
            if (val < 0) {
                reader.error(key, "must be >= 0 (got " + val + ")");
                return fallback;
            }
            return val;
        }
        if (raw instanceof String text) {
            try {
                // The exception message from parseMillis becomes the error text, and the fallback
                // is returned.
                return PowerToolDurations.parseMillis(text);
            } catch (IllegalArgumentException e) {
                reader.error(key, e.getMessage());
                return fallback;
            }
        }
        // Values that are neither a number nor text, such as a list or a map, end up here.
        reader.error(key, "must be a duration like 5s, 500ms, 20t, or milliseconds");
        return fallback;
    }

}
