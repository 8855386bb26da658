package codes.castled.allium.tool.powertool;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One timed slot of a powertool behavior.
 *
 * @param type              open-ended action type, normalized on construction.
 *                          {@link #TYPE_COMMAND} and {@link #TYPE_CONSOLE} carry
 *                          a raw command in {@code value}; other types are run by
 *                          a registered {@link PowerToolActionHandler}.
 * @param value             raw command template or action argument; {@code null}
 *                          for actions that are fully described by {@code params}.
 * @param asConsole         run under the console sender instead of the player.
 * @param cooldownMillis    per-action cooldown; {@code <= 0} disables it.
 * @param cooldownScope     which holders share the cooldown bucket.
 * @param cooldownId        bucket name; blank means none.
 * @param delayTicks        delay before this action runs; {@code <= 0} means none.
 * @param requirePermission player must hold this node for the action to run.
 * @param params            handler-specific parameters (stored as an immutable copy).
 * @param required          marks the action as required.
 */
public record PowerToolAction(
        String type,
        @Nullable String value,
        boolean asConsole,
        long cooldownMillis,
        PowerToolCooldownScope cooldownScope,
        @Nullable String cooldownId,
        long delayTicks,
        @Nullable String requirePermission,
        Map<String, Object> params,
        boolean required
) {

    /** Commands: run under the player by default, or under the console. */
    public static final String TYPE_COMMAND = "command";
    /**
     * Selecting this type also forces asConsole on in the canonical constructor.
     */
    public static final String TYPE_CONSOLE = "console";
    /** Chat, action bar, sound, particles. */
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_ACTIONBAR = "actionbar";
    public static final String TYPE_SOUND = "sound";
    public static final String TYPE_PARTICLE = "particle";
    /** Potions and area helpers. */
    public static final String TYPE_POTION = "potion";
    public static final String TYPE_TREE_FELL = "tree_fell";
    public static final String TYPE_DISARM = "disarm";
    public static final String TYPE_OBLITERATE = "obliterate";
    /** Permission grants. */
    public static final String TYPE_GRANT = "grant";
    /** Riding, mounting and releasing. */
    public static final String TYPE_RIDE = "ride";
    public static final String TYPE_MOUNT = "mount";
    public static final String TYPE_RELEASE = "release";
    public static final String TYPE_CLAIM_BAN = "claim_ban";

    /**
     * Built-in type names. The type string itself stays open-ended, so
     * membership in this set is not validation — it is just the list of
     * canonical spellings.
     */
    public static final Set<String> BUILT_IN_TYPES = Set.of(
            TYPE_COMMAND, TYPE_CONSOLE, TYPE_MESSAGE, TYPE_ACTIONBAR, TYPE_SOUND,
            TYPE_PARTICLE, TYPE_POTION, TYPE_TREE_FELL, TYPE_DISARM, TYPE_OBLITERATE,
            TYPE_GRANT, TYPE_RIDE, TYPE_MOUNT, TYPE_RELEASE, TYPE_CLAIM_BAN);

    /**
     * Convenience form for actions that are not marked required.
     */
    public PowerToolAction(String type,
                           @Nullable String value,
                           boolean asConsole,
                           long cooldownMillis,
                           PowerToolCooldownScope cooldownScope,
                           @Nullable String cooldownId,
                           long delayTicks,
                           @Nullable String requirePermission,
                           Map<String, Object> params) {
        // Not required by default.
        this(type, value, asConsole, cooldownMillis, cooldownScope, cooldownId, delayTicks,
                requirePermission, params, false);
    }

    public PowerToolAction {
        Objects.requireNonNull(type, "type");
        // Normalized first, so the console check below also matches aliases such as "c" or
        // "server".
        type = normalizeType(type);
        if (TYPE_CONSOLE.equals(type)) {
            asConsole = true;
        }
        // Negative cooldowns and delays are clamped to 0, which hasCooldown and hasDelay read as
        // "none".
        cooldownMillis = Math.max(0L, cooldownMillis);
        // A null scope defaults to per-player buckets.
        cooldownScope = cooldownScope == null ? PowerToolCooldownScope.PLAYER : cooldownScope;
        // Blank optional strings become null, so callers only need to test for null.
        if (cooldownId != null && cooldownId.isBlank()) {
            cooldownId = null;
        }
        delayTicks = Math.max(0L, delayTicks);
        if (requirePermission != null && requirePermission.isBlank()) {
            requirePermission = null;
        }
        // Copied through a LinkedHashMap into an immutable map; Map.copyOf rejects null keys and
        // values, so params must not contain them.
        params = params == null || params.isEmpty()
                ? Map.of()
                : Map.copyOf(new LinkedHashMap<>(params));
    }

    /**
     * Resolve a type spelling to its canonical name. Unknown types pass through
     * unchanged (lower-cased, with {@code -} turned into {@code _}).
     */
    public static String normalizeType(String raw) {
        // Trim, lower-case and dash-to-underscore run before the alias lookup, so "Action-Bar"
        // resolves to actionbar just like "action_bar".
        String lower = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (lower) {
            // Note that "player" and "p" are command aliases, not a separate type.
            case "cmd", "player", "p", "player_command" -> TYPE_COMMAND;
            case "c", "console_command", "server" -> TYPE_CONSOLE;
            case "msg", "chat" -> TYPE_MESSAGE;
            case "ab", "action_bar" -> TYPE_ACTIONBAR;
            case "playsound" -> TYPE_SOUND;
            case "particles" -> TYPE_PARTICLE;
            case "effect", "potioneffect" -> TYPE_POTION;
            case "fell_tree", "allium:fell_tree", "allium:tree_fell" -> TYPE_TREE_FELL;
            case "mob_disarm", "allium:disarm" -> TYPE_DISARM;
            case "obliterate_phantoms", "obliterate_entities", "area_kill",
                    "allium:obliterate", "allium:obliterate_phantoms" -> TYPE_OBLITERATE;
            case "permission", "grant_permission", "allium:grant" -> TYPE_GRANT;
            case "carry", "pick_up", "pickup", "allium:ride" -> TYPE_RIDE;
            case "ride_target", "mount_target", "allium:mount" -> TYPE_MOUNT;
            case "unride", "uncarry", "unrestrain", "uncuff", "drop_riders", "allium:release" -> TYPE_RELEASE;
            case "claimban", "claim_ban_countdown", "allium:claim_ban" -> TYPE_CLAIM_BAN;
            default -> lower;
        };
    }

    /** Whether this action runs under the console sender. */
    public boolean isConsoleExecution() {
        // The type check is redundant after construction but keeps the answer right even if
        // asConsole was false for a console action.
        return asConsole || TYPE_CONSOLE.equals(type);
    }

    public boolean hasCooldown() {
        return cooldownMillis > 0L;
    }

    public boolean hasDelay() {
        return delayTicks > 0L;
    }

    public boolean hasPermission() {
        // The blank check repeats the constructor's normalization.
        return requirePermission != null && !requirePermission.isBlank();
    }

    /** Human-readable one-liner for inspect/status output. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (TYPE_COMMAND.equals(type) || TYPE_CONSOLE.equals(type)) {
            // Command actions always print their value, even empty; other types print it only when
            // it is non-blank.
            sb.append(isConsoleExecution() ? "console" : "command").append(": ").append(value == null ? "" : value);
        } else {
            sb.append(type);
            if (value != null && !value.isBlank()) {
                sb.append(": ").append(value);
            }
        }
        if (hasCooldown()) {
            sb.append(" [cd=").append(PowerToolDurations.formatMillis(cooldownMillis));
            // The default PLAYER scope is omitted to keep the output short, e.g. "[cd=5s]" versus
            // "[cd=5s/global]".
            if (cooldownScope != PowerToolCooldownScope.PLAYER) {
                sb.append('/').append(cooldownScope.id());
            }
            sb.append(']');
        }
        if (hasDelay()) {
            sb.append(" [delay=").append(PowerToolDurations.formatTicks(delayTicks)).append(']');
        }
        if (hasPermission()) {
            sb.append(" [perm=").append(requirePermission).append(']');
        }
        if (required) {
            sb.append(" [required]");
        }
        return sb.toString();
    }
}
