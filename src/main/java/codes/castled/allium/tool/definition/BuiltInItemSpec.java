package codes.castled.allium.tool.definition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * How a tool draws itself with no item provider involved: the one vanilla
 * base material it is built from, plus the cosmetic handful that makes it
 * look like something rather than the plain material.
 *
 * @param material          vanilla material name
 * @param name              display name, or null for the material-derived name
 * @param customModelData   custom model data, null for none
 * @param lore              the lines drawn under the name
 * @param enchantments      enchantment key to level
 * @param unbreakable       whether the item is unbreakable
 * @param hideFlags         tooltip flags to hide
 */
public record BuiltInItemSpec(
    String material,
    @Nullable String name,
    @Nullable Integer customModelData,
    List<String> lore,
    Map<String, Integer> enchantments,
    boolean unbreakable,
    List<String> hideFlags
) {
    /**
     * Shorthand for an item with no lore, no enchantments, not unbreakable and no hidden flags.
     */
    public BuiltInItemSpec(String material, @Nullable String name, @Nullable Integer customModelData) {
        this(material, name, customModelData, List.of(), Map.of(), false, List.of());
    }

    /**
     * Null collections become empty and all collections are copied, so the record never shares
     * mutable state with its caller.
     */
    public BuiltInItemSpec {
        Objects.requireNonNull(material, "material");
        lore = lore == null ? List.of() : List.copyOf(lore);
        // Map.copyOf does not keep insertion order, so the LinkedHashMap here does not make the
        // stored map ordered.
        enchantments = enchantments == null || enchantments.isEmpty()
            ? Map.of() : Map.copyOf(new LinkedHashMap<>(enchantments));
        hideFlags = hideFlags == null ? List.of() : List.copyOf(hideFlags);
    }
}
