package codes.castled.allium.tool.disarmer;

import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/// A [ToolDefinition] bound to the mob disarmer behavior.
///
/// The definition must bind [DisarmBehaviorType#ID]; its [DisarmParameters] are read once at
/// construction. Every message slot of [DisarmBehaviorType] is resolved up front to a
/// [LangMessage] (the definition's message, falling back to the built-in [Messages] entry),
/// so an unknown slot is a programmer error. The per-player click guard and status cooldown
/// are owned here too.
///
/// Thread safety: message and parameter reads are safe from any thread; the click guard and
/// the status cooldown map are concurrent.
public final class DisarmTool {

    private final ToolDefinition definition;
    private final DisarmParameters parameters;
    private final Map<String, LangMessage> messages;
    private final ClickGuard clickGuard;
    private final Map<UUID, Long> lastStatus = new ConcurrentHashMap<>();

    /// Bind `definition` to the disarmer behavior, resolving every message slot once.
    ///
    /// @param definition the definition to adapt; must bind [DisarmBehaviorType#ID]
    /// @param nanoClock a monotonic nanosecond clock for the click guard
    /// @throws IllegalArgumentException if `definition` binds another behavior
    /// @throws NullPointerException if `definition` or `nanoClock` is `null`
    /// @throws IllegalStateException if a [DisarmBehaviorType] message slot has no matching
    /// built-in entry
    public DisarmTool(final ToolDefinition definition, final LongSupplier nanoClock) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // Rejected before the parameters cast below, which would otherwise fail with a less clear
        // error.
        if (!DisarmBehaviorType.ID.equals(definition.behavior())) {
            throw new IllegalArgumentException(definition.id() + " binds " + definition.behavior()
                    + ", not " + DisarmBehaviorType.ID);
        }
        this.parameters = definition.parameters(DisarmParameters.class);
        final Map<String, LangMessage> resolved = new LinkedHashMap<>();
        // A throwaway instance only to reach the static slot table. The lookup fails fast, so a
        // missing lang entry surfaces at load, not at the first click.
        new DisarmBehaviorType().messageSlots()
                .forEach((slot, defaultKey) -> {
                    final Messages fallback = Messages.fromKey(defaultKey);
                    if (fallback == null) {
                        throw new IllegalStateException("message slot " + slot + " has no built-in entry "
                                + defaultKey);
                    }
                    // The definition's own text may be absent; LangMessage carries the built-in
                    // fallback for that case.
                    resolved.put(slot, new LangMessage(definition.message(slot), fallback));
                });
        this.messages = Map.copyOf(resolved);
        // The guard's window is fixed for this tool's life; changing click-guard-millis requires
        // building a new DisarmTool.
        this.clickGuard = new ClickGuard(this.parameters.clickGuardMillis(), nanoClock);
    }

    /// The tool identifier
    ///
    /// @return the id
    public String id() {
        return this.definition.id();
    }

    /// The display name
    ///
    /// @return the name
    public String name() {
        return this.definition.name();
    }

    /// The underlying definition
    ///
    /// @return the tool's definition
    public ToolDefinition definition() {
        return this.definition;
    }

    /// The disarmer's runtime settings, read once at construction
    ///
    /// @return the parameter bundle
    public DisarmParameters parameters() {
        return this.parameters;
    }

    /// The permission a player must hold to use this disarmer.
    ///
    /// @return the use permission node
    public String usePermission() {
        return this.definition.permission(DisarmBehaviorType.PERMISSION_USE);
    }

    /// The permission that discharges without consuming charges.
    ///
    /// @return the bypass permission node
    public String bypassPermission() {
        return this.definition.permission(DisarmBehaviorType.PERMISSION_BYPASS);
    }

    /// The message for `slot`
    ///
    /// @param slot one of the [DisarmBehaviorType] message slot constants
    /// @return the pre-resolved message
    /// @throws IllegalArgumentException if `slot` is unknown
    public LangMessage message(final String slot) {
        final LangMessage message = this.messages.get(slot);
        if (message == null) {
            throw new IllegalArgumentException("unknown message slot " + slot);
        }
        return message;
    }

    /// The sound a disarm plays.
    ///
    /// @return the disarm sound slot
    public ToolSound disarmSound() {
        return this.definition.sound(DisarmBehaviorType.SOUND_DISARM);
    }

    ClickGuard clickGuard() {
        return this.clickGuard;
    }

    /// Claim the status-cooldown slot for `playerId` at `now`.
    ///
    /// @param playerId the player's UUID
    /// @param now the millisecond instant of the status query
    /// @return `true` to show the status text
    boolean admitStatus(final UUID playerId, final long now) {
        final Long last = this.lastStatus.get(playerId);
        // A cooldown of zero always admits. The first query for a player always admits and starts
        // the cooldown.
        if (last == null || now - last >= this.parameters.statusCooldownMillis()) {
            // Get-then-put is not atomic; concurrent queries for one player may both be admitted.
            this.lastStatus.put(playerId, now);
            return true;
        }
        return false;
    }

    /// Drop the click guard and status cooldown state of `playerId`
    ///
    /// @param playerId the player's UUID
    void forget(final UUID playerId) {
        this.clickGuard.forget(playerId);
        this.lastStatus.remove(playerId);
    }
}
