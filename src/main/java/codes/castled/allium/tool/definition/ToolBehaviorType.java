package codes.castled.allium.tool.definition;

import java.util.List;
import java.util.Map;

/**
 * A tool behavior: what one definition file means, declared once.
 *
 * A behavior gives a type its shape: how it parses its settings, which slots
 * a definition fills, and the defaults for each slot — permission nodes,
 * message keys, sounds and particles.
 */
public interface ToolBehaviorType<P extends ToolParameters> {

    /** The `behavior:` string a definition names. */
    String id();

    /** Permission slots and who each grants to by default, by slot. */
    Map<String, PermissionDefault> permissionSlots();

    /** Message slots and their default lang keys, by slot. */
    Map<String, String> messageSlots();

    /** Sound slots and their default sounds, by slot. */
    Map<String, ToolSound> soundSlots();

    /**
     * Particle slots and their default particles, by slot. A definition may
     * omit one, in which case the default is used.
     */
    default Map<String, List<String>> particleSlots() {
        // No particle slots by default, so the parser skips the `particles` section entirely.
        return Map.of();
    }

    /**
     * Parses the behaviour's own keys. Anything else in the document is
     * unknown and reported by the core parser; a key belongs to a behaviour
     * by being read here. The environment answers whether an entity type,
     * item or particle exists on this server, which a type must ask about
     * rather than assume.
     */
    P parse(ConfigReader config, ToolEnvironment environment);
}
