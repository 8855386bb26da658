package codes.castled.allium.tool.definition;

import java.util.Optional;

/**
 * The questions a parser needs answered about the live server and plugin, in
 * one place so a behaviour never guesses.
 */
public interface ToolEnvironment {
    /** Whether {@code material} names a vanilla item. */
    boolean isItemMaterial(String material);

    /** Whether {@code entityType} names an entity type. */
    boolean isEntityType(String entityType);

    /** Whether {@code particle} (a lowercase particle key without the
     *  {@code minecraft:} prefix) names a particle type. Defaults to true. */
    default boolean isParticle(String particle) {
        // By default every particle name is accepted, so only environments that override this
        // report unknown particles.
        return true;
    }

    /** Whether a lang file defines {@code key}. */
    boolean hasLangKey(String key);

    /** Whether {@code localId} names a core tool item. */
    boolean isCoreItem(String localId);

    /** The behavior a core tool implements, or empty when there is none. */
    Optional<String> coreItemBehavior(String localId);
}
