/*
 * Wraps a ToolDefinition bound to the obliterate behavior. The constructor checks that binding,
 * takes the typed parameters, pairs each declared message slot with a built-in fallback, and
 * builds the click guard from the configured millis and the supplied clock. Permission, sound and
 * particle lookups are delegated to the definition by slot name. The click guard and the status
 * limiter keep per-player state in memory until forget drops it.
 */
package codes.castled.allium.tool.obliterator;

import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolSound;
import codes.castled.allium.tool.disarmer.ClickGuard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** The obliterator's parsed definition: catalogued identity, messages, and per-player status state. */
public final class ObliterateTool {
    private final ToolDefinition definition;
    private final ObliterateParameters parameters;
    private final Map<String, LangMessage> messages;
    private final ClickGuard clickGuard;
    /** Transient per-player status rate limiter; never persisted. */
    private final Map<UUID, Long> lastStatus = new ConcurrentHashMap<>();

    public ObliterateTool(ToolDefinition definition, LongSupplier nanoClock) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // Checked before the parameters are fetched as ObliterateParameters, so a definition bound
        // to another behavior fails here with a clear message.
        if (!ObliterateBehaviorType.ID.equals(definition.behavior())) {
            throw new IllegalArgumentException(definition.id() + " binds "
                    + definition.behavior() + ", not " + ObliterateBehaviorType.ID);
        }
        this.parameters = definition.parameters(ObliterateParameters.class);
        Map<String, LangMessage> resolved = new LinkedHashMap<>();
        // Every slot declared by the behavior type needs a built-in Messages entry, or
        // construction fails with IllegalStateException; a slot added there must get a matching
        // entry.
        new ObliterateBehaviorType().messageSlots().forEach((slot, defaultKey) -> {
            Messages fallback = Messages.fromKey(defaultKey);
            if (fallback == null) {
                throw new IllegalStateException("message slot " + slot
                        + " has no built-in entry " + defaultKey);
            }
            resolved.put(slot, new LangMessage(definition.message(slot), fallback));
        });
        this.messages = Map.copyOf(resolved);
        this.clickGuard = new ClickGuard(parameters.clickGuardMillis(), nanoClock);
    }

    public String id() {
        return definition.id();
    }

    public String name() {
        return definition.name();
    }

    public ToolDefinition definition() {
        return definition;
    }

    public ObliterateParameters parameters() {
        return parameters;
    }

    public String usePermission() {
        return definition.permission(ObliterateBehaviorType.PERMISSION_USE);
    }

    public String bypassPermission() {
        return definition.permission(ObliterateBehaviorType.PERMISSION_BYPASS);
    }

    public LangMessage message(String slot) {
        LangMessage message = messages.get(slot);
        // Only slots declared in ObliterateBehaviorType.messageSlots exist here.
        if (message == null) {
            throw new IllegalArgumentException("unknown message slot " + slot);
        }
        return message;
    }

    public ToolSound sound(String slot) {
        return definition.sound(slot);
    }

    public List<String> particles(String slot) {
        return definition.particles(slot);
    }

    ClickGuard clickGuard() {
        return clickGuard;
    }

    /** Rate-limits status messages per player; the first message always passes. */
    boolean admitStatus(UUID playerId, long now) {
        Long last = lastStatus.get(playerId);
        // With a 1000 ms cooldown and a last send at 5000, now 5600 is refused (600 < 1000) and
        // the stored time is not updated; now 6000 passes and becomes the new last send.
        if (last != null && now - last < parameters.statusCooldownMillis()) {
            return false;
        }
        lastStatus.put(playerId, now);
        return true;
    }

    /**
     * Clears both the click guard and the status limiter for the player.
     */
    void forget(UUID playerId) {
        clickGuard.forget(playerId);
        lastStatus.remove(playerId);
    }
}
