package codes.castled.allium.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * An Allium-owned item definition.
 *
 * <p>Allium identifiers intentionally omit Allium's own namespace: the Allium provider
 * namespace contributes {@code allium:}.  For example, {@code warp_wand} produces
 * {@code allium:warp_wand}.
 *
 * @param id bare Allium item identifier.
 * @param carrierMaterial the Bukkit material carrying the item type and model.
 * @param behaviorId optional default behavior identifier.
 * @param customModelData optional CustomModelData marker.
 * @param displayName optional initial display name perceived by plugins and players.
 * @param defaultState provider-owned state applied when an item is created or recovered.
 * @param signed if true, items are HMAC-signed; always true for privileged items
 * @param lore initial lore lines applied on create/recover (empty = none)
 * @param enchantments initial enchantments applied on create/recover (empty = none)
 * @param unbreakable whether created/recovered items are marked unbreakable
 * @param hideFlags ItemFlag names (e.g. HIDE_ENCHANTS) to apply to created/recovered items
 */
public record AlliumItemDefinition(
        String id,
        Material carrierMaterial,
        @Nullable String behaviorId,
        boolean privileged,
        @Nullable Integer customModelData,
        @Nullable String displayName,
        Map<String, String> defaultState,
        boolean signed,
        java.util.List<String> lore,
        java.util.Map<String, Integer> enchantments,
        boolean unbreakable,
        java.util.List<String> hideFlags
) {
    /** 6-arg constructor: neither privileged nor signed, no lore/enchants. */
    public AlliumItemDefinition(String id, Material carrierMaterial, @Nullable String behaviorId,
                                @Nullable Integer customModelData, @Nullable String displayName,
                                Map<String, String> defaultState) {
        // Items built through this constructor are never privileged, and signed stays false unless
        // the canonical constructor forces it.
        this(id, carrierMaterial, behaviorId, false, customModelData, displayName, defaultState, false,
                java.util.List.of(), java.util.Map.of(), false, java.util.List.of());
    }

    /** 7-arg constructor: signed follows privileged, no lore/enchants. */
    public AlliumItemDefinition(String id, Material carrierMaterial, @Nullable String behaviorId, boolean privileged,
                                @Nullable Integer customModelData, @Nullable String displayName,
                                Map<String, String> defaultState) {
        // Passing privileged as signed as well means every privileged definition built here is
        // also signed.
        this(id, carrierMaterial, behaviorId, privileged, customModelData, displayName, defaultState, privileged,
                java.util.List.of(), java.util.Map.of(), false, java.util.List.of());
    }

    /** 8-arg constructor: lore/enchants/hideFlags default to empty, not unbreakable. */
    public AlliumItemDefinition(String id, Material carrierMaterial, @Nullable String behaviorId, boolean privileged,
                                @Nullable Integer customModelData, @Nullable String displayName,
                                Map<String, String> defaultState, boolean signed) {
        // An explicit signed=false is still overridden to true by the canonical constructor when
        // privileged is set.
        this(id, carrierMaterial, behaviorId, privileged, customModelData, displayName, defaultState, signed,
                java.util.List.of(), java.util.Map.of(), false, java.util.List.of());
    }

    public AlliumItemDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(carrierMaterial, "carrierMaterial");
        // The id is normalized before validation, so " Warp_Wand " becomes "warp_wand" and the
        // error message shows the normalized form.
        id = id.trim().toLowerCase(Locale.ROOT);
        // A colon would let a bare id smuggle in its own namespace, and allium: is always added by
        // the provider.
        if (id.isEmpty() || id.contains(":")) {
            throw new IllegalArgumentException("Allium item id must be a non-empty local id; got '" + id + "'");
        }
        if (carrierMaterial == Material.AIR || carrierMaterial.isAir()) {
            throw new IllegalArgumentException("Allium item carrierMaterial must never be AIR for 'allium:" + id + "'");
        }
        // A null behaviorId defaults to the item's own namespaced id, so every definition ends up
        // with a non-null behaviorId.
        behaviorId = behaviorId == null ? "allium:" + id
                : ItemRef.normalizeBehaviorId(behaviorId);
        // Privileged forces signing regardless of the signed argument, which is what the record
        // docs promise.
        signed = signed || privileged;
        if (defaultState == null || defaultState.isEmpty()) {
            defaultState = Collections.emptyMap();
        } else {
            java.util.Map<String, String> copy = new LinkedHashMap<>();
            for (java.util.Map.Entry<String, String> e : defaultState.entrySet()) {
                // Null keys or values are dropped silently rather than rejected.
                if (e.getKey() == null || e.getValue() == null) continue;
                // Keys that normalize to the same string collapse here, and the later entry wins;
                // encodeCanonicalState would instead reject such a map.
                copy.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue());
            }
            defaultState = Collections.unmodifiableMap(copy);
        }
        lore = lore == null ? java.util.List.of() : java.util.List.copyOf(lore);
        if (enchantments == null || enchantments.isEmpty()) {
            enchantments = java.util.Map.of();
        } else {
            // Map.copyOf gives no iteration order, so the LinkedHashMap step does not keep
            // insertion order in the stored map.
            enchantments = java.util.Map.copyOf(new LinkedHashMap<>(enchantments));
        }
        hideFlags = hideFlags == null ? java.util.List.of() : java.util.List.copyOf(hideFlags);
    }

    public ProviderKey providerKey() {
        return ProviderKey.allium(id);
    }
}
