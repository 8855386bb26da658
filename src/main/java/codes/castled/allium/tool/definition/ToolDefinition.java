package codes.castled.allium.tool.definition;

import codes.castled.allium.item.ProviderKey;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One validated tool, in the shape the runtime consumes. Produced by
 * {@link ToolDefinitionParser}.
 *
 * @param file         the file name, for diagnostics
 * @param id           the `allium:name` id this definition owns
 * @param name         the display name
 * @param behavior     the behavior type id
 * @param enabled      whether the definition is active
 * @param item         the declared built-in item, or null when none is declared
 * @param appearance   the item key binding to this definition
 * @param aliases      further item keys binding to the same definition
 * @param permissions  slot to permission node
 * @param messages     slot to lang key
 * @param sounds       slot to sound
 * @param particles    slot to particle names
 * @param parameters   the behavior's own keys, as the behavior parsed them
 */
public record ToolDefinition(
    String file,
    String id,
    String name,
    String behavior,
    boolean enabled,
    @Nullable BuiltInItemSpec item,
    ProviderKey appearance,
    List<ProviderKey> aliases,
    Map<String, String> permissions,
    Map<String, String> messages,
    Map<String, ToolSound> sounds,
    Map<String, List<String>> particles,
    ToolParameters parameters
) {
    public ToolDefinition {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(behavior, "behavior");
        Objects.requireNonNull(appearance, "appearance");
        Objects.requireNonNull(parameters, "parameters");
        aliases = List.copyOf(aliases);
        permissions = Map.copyOf(new LinkedHashMap<>(permissions));
        messages = Map.copyOf(new LinkedHashMap<>(messages));
        sounds = Map.copyOf(new LinkedHashMap<>(sounds));
        // Inner lists are copied one by one; a plain Map.copyOf would still share the caller's
        // lists.
        Map<String, List<String>> copied = new java.util.LinkedHashMap<>();
        particles.forEach((slot, names) -> copied.put(slot, List.copyOf(names)));
        particles = Map.copyOf(copied);
    }

    /**
     * The resolved particles for a slot, by Minecraft particle name. Asking
     * for a slot the behavior never declared is an error.
     */
    public List<String> particles(String slot) {
        List<String> names = particles.get(slot);
        if (names == null) {
            throw new IllegalArgumentException(id + " has no particle slot " + slot);
        }
        return names;
    }

    /** The local part of the `allium:` id. */
    public String localId() {
        // If the id has no colon, indexOf returns -1 and the whole id is returned.
        return id.substring(id.indexOf(':') + 1);
    }

    /** The behaviour's own parameters, viewed as the type that parsed them. */
    public <P extends ToolParameters> P parameters(Class<P> type) {
        // Throws ClassCastException when the parameters were parsed by a different behaviour type.
        return type.cast(parameters);
    }

    /**
     * Every item identity this definition owns: the appearance and aliases,
     * plus any further ones the behavior reports.
     */
    public Set<ProviderKey> boundAppearances() {
        // A set, so an extra appearance that repeats the appearance or an alias appears only once.
        Set<ProviderKey> keys = new java.util.LinkedHashSet<>();
        keys.add(appearance);
        keys.addAll(aliases);
        keys.addAll(parameters.extraAppearances());
        return keys;
    }

    // ---- slot resolution ----------------------------------------------------

    public String permission(String slot) {
        String node = permissions.get(slot);
        if (node == null) {
            throw new IllegalArgumentException(id + " has no permission slot " + slot);
        }
        return node;
    }

    public String message(String slot) {
        String key = messages.get(slot);
        if (key == null) {
            throw new IllegalArgumentException(id + " has no message slot " + slot);
        }
        return key;
    }

    public ToolSound sound(String slot) {
        ToolSound sound = sounds.get(slot);
        if (sound == null) {
            throw new IllegalArgumentException(id + " has no sound slot " + slot);
        }
        return sound;
    }

    /** The declared built-in item, or null when none is declared. */
    public @Nullable BuiltInItemSpec item() {
        return item;
    }
}
