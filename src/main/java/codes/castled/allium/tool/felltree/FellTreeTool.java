package codes.castled.allium.tool.felltree;

import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A fell-tree tool's parsed definition: its catalogued identity, parameters and messages. Unlike
 * the charge tools it keeps no per-player state; cooldowns and jobs live in
 * {@link FellTreeBehavior}.
 */
public final class FellTreeTool {
    private final ToolDefinition definition;
    private final FellTreeParameters parameters;
    private final Map<String, LangMessage> messages;

    public FellTreeTool(ToolDefinition definition) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // A definition bound to another behavior is refused before its parameters are cast.
        if (!FellTreeBehaviorType.ID.equals(definition.behavior())) {
            throw new IllegalArgumentException(definition.id() + " binds "
                    + definition.behavior() + ", not " + FellTreeBehaviorType.ID);
        }
        // At this point the behavior id has already been checked, so these parameters belong to
        // the fell-tree behavior.
        this.parameters = definition.parameters(FellTreeParameters.class);
        Map<String, LangMessage> resolved = new LinkedHashMap<>();
        // Every slot the behavior type declares gets an entry, so message() throws only for names
        // outside that set.
        new FellTreeBehaviorType().messageSlots().forEach((slot, defaultKey) -> {
            Messages fallback = Messages.fromKey(defaultKey);
            // A slot whose default key has no built-in message fails at load time, not when the
            // message is first sent.
            if (fallback == null) {
                throw new IllegalStateException("message slot " + slot
                        + " has no built-in entry " + defaultKey);
            }
            // Pairs the tool file's message for the slot with the built-in one.
            resolved.put(slot, new LangMessage(definition.message(slot), fallback));
        });
        // The map is immutable, so the tool holds no state that can change after loading.
        this.messages = Map.copyOf(resolved);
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

    public FellTreeParameters parameters() {
        return parameters;
    }

    public String usePermission() {
        return definition.permission(FellTreeBehaviorType.PERMISSION_USE);
    }

    public LangMessage message(String slot) {
        LangMessage message = messages.get(slot);
        // An unknown slot name is thrown here rather than sent as nothing.
        if (message == null) {
            throw new IllegalArgumentException("unknown message slot " + slot);
        }
        return message;
    }
}
