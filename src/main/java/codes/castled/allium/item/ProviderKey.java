package codes.castled.allium.item;

import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Stable namespace identity for item references.
 *
 * <p>Namespace is the provider identity. This parser does <b>not</b> infer whether arguments are
 * item or block references.
 *
 * <p><b>Canonical references</b>: `minecraft:`, `craftengine:`, `allium:` (bare ids default
 * to `minecraft:`). Legacy prefixes `ci:`, `custom:` (now `allium:`) and `vanilla:` (now `minecraft:`)
 * are rejected with a hint; `ce:` (deprecated, now `craftengine:`) is only accepted when explicitly
 * allowed, with a deprecation warning.
 */
public record ProviderKey(String provider, String id) {

    /** Built-in Minecraft (vanilla) provider namespace. */
    public static final String MINECRAFT = "minecraft";

    /** Built-in Allium catalog provider namespace. */
    public static final String ALLIUM = "allium";

    /** Optional Nexo provider namespace. */
    public static final String NEXO = "nexo";

    /** Optional Oraxen provider namespace. */
    public static final String ORAXEN = "oraxen";

    /** Optional CraftEngine provider namespace; `craftengine:` is the canonical CraftEngine reference prefix. */
    public static final String CRAFTENGINE = "craftengine";

    /** Deduplicates one warning per exact deprecated legacy prefix+id pair (lowercased id). */
    private static final java.util.Set<String> WARNED_DEPRECATED_CE_REFS =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Compact canonical constructor: provider must be non-blank; id must be non-blank and
     * must not start or end with `:`. Minecraft, Allium and CraftEngine ids are lowercased.
     *
     * @param provider lowercased provider namespace
     * @param id       provider-owned item id
     */
    public ProviderKey {
        // Trimming and lowercasing the provider before the emptiness check means a whitespace-only
        // provider is rejected as empty rather than kept as a blank namespace.
        provider = Objects.requireNonNull(provider, "provider").trim().toLowerCase(java.util.Locale.ROOT);
        id = Objects.requireNonNull(id, "id").trim();
        // Only these three namespaces fold id case, so `nexo:Ruby` and `nexo:ruby` stay distinct
        // keys while `minecraft:STONE` equals `minecraft:stone`.
        if (MINECRAFT.equals(provider) || ALLIUM.equals(provider) || CRAFTENGINE.equals(provider)) {
            id = id.toLowerCase(java.util.Locale.ROOT);
        }
        if (provider.isEmpty()) {
            throw new IllegalArgumentException("Item provider namespace must not be empty");
        }
        // Rejects empty ids and ids with a leading or trailing colon, e.g. `:wither_skeleton_skull`.
        if (id.isEmpty() || id.startsWith(":") || id.endsWith(":")) {
            throw new IllegalArgumentException("Invalid item identifier '" + id + "' for provider '" + provider + "'");
        }
    }

    /**
     * Builds a provider key from explicit namespace and id.
     *
     * @param provider provider namespace
     * @param id provider-owned id
     */
    public static ProviderKey of(String provider, String id) {
        return new ProviderKey(provider, id);
    }

    /**
     * Builds a Minecraft (vanilla) provider key.
     *
     * @param id vanilla material/item id, without the `minecraft:` prefix
     */
    public static ProviderKey minecraft(String id) {
        return new ProviderKey(MINECRAFT, id);
    }

    /**
     * Builds an Allium catalog provider key.
     *
     * @param id Allium catalog item id
     */
    public static ProviderKey allium(String id) {
        return new ProviderKey(ALLIUM, id);
    }

    /** Resets deprecation-warning dedupe. */
    public static void resetDeprecationWarnings() {
        WARNED_DEPRECATED_CE_REFS.clear();
    }

    /**
     * Parses item text in canonical form. Rejects legacy spellings, including `ce:`; callers that
     * still accept `ce:` must use {@link #parse(String, boolean, Consumer)} with explicit allowance.
     *
     * <p>Bare ids (no prefix) → `minecraft:` namespace.
     *
     * <p><b>Examples:</b>
     * <ul>
     *   <li><code>stone_button</code> → <code>minecraft:stone_button</code></li>
     *   <li><code>minecraft:stone_button</code> → vanilla</li>
     *   <li><code>allium:oak_chair</code> → Allium catalog</li>
     *   <li><code>nexo:ruby_helmet</code> → Nexo namespace</li>
     *   <li><code>oraxen:tool</code> → Oraxen namespace</li>
     *   <li><code>craftengine:pack:item</code> → CraftEngine namespace (full location)</li>
     * </ul>
     */
    public static ProviderKey parse(String rawReference) {
        return parse(rawReference, false, null);
    }

    /**
     * Parses item references with explicit legacy CraftEngine prefix handling.
     *
     * @param rawReference raw reference
     * @param allowDeprecatedCe when false, {@code ce:<id>} throws; other retired prefixes always throw
     * @param warningConsumer invoked at most once per lowercased id when {@code ce:} is accepted
     * @return parsed provider key
     */
    public static ProviderKey parse(String rawReference, boolean allowDeprecatedCe, @Nullable Consumer<String> warningConsumer) {
        if (rawReference == null || rawReference.isBlank()) {
            throw new IllegalArgumentException("Item reference must not be null or blank");
        }

        String trimmed = rawReference.trim();
        // Only the first colon splits provider from id; `craftengine:pack:item` gives provider
        // `craftengine` and id `pack:item`.
        int firstColon = trimmed.indexOf(':');

        // Bare item id → minecraft: namespace.
        if (firstColon == -1) {
            return new ProviderKey(MINECRAFT, trimmed);
        }
        // Malformed: `:foo` or `foo:`.
        if (firstColon == 0 || firstColon == trimmed.length() - 1) {
            throw new IllegalArgumentException("Malformed item reference: '" + rawReference + "'");
        }

        String rawProvider = trimmed.substring(0, firstColon).trim().toLowerCase(java.util.Locale.ROOT);
        String rawId = trimmed.substring(firstColon + 1).trim();
        // Trimming can still leave an id edge colon, as in `allium: :x`, so the id is checked
        // again after the split.
        if (rawId.isEmpty() || rawId.startsWith(":") || rawId.endsWith(":")) {
            throw new IllegalArgumentException("Malformed item identifier in reference: '" + rawReference + "'");
        }

        if (rawProvider.equals("ci") || rawProvider.equals("custom")) {
            throw new IllegalArgumentException("Legacy prefix '" + rawProvider + ":' is retired; use 'allium:" + rawId
                    + "' instead");
        }
        // `vanilla:` is a legacy spelling for vanilla; the canonical namespace is `minecraft:`.
        if (rawProvider.equals("vanilla")) {
            throw new IllegalArgumentException("Legacy prefix 'vanilla:' is not a runtime namespace; use 'minecraft:" + rawId
                    + "' instead");
        }
        if (rawProvider.equals("ce")) {
            // The id is lowercased before both the error hint and the dedupe key, so `ce:Foo` and
            // `ce:foo` share one warning.
            rawId = rawId.toLowerCase(java.util.Locale.ROOT);
            if (!allowDeprecatedCe) {
                throw new IllegalArgumentException("Legacy prefix 'ce:' is deprecated; use 'craftengine:" + rawId + "' instead");
            }
            // The set is checked only when a consumer is given; a null consumer leaves the pair
            // unrecorded, and a later call with a consumer still warns once.
            if (warningConsumer != null && WARNED_DEPRECATED_CE_REFS.add("ce:" + rawId)) {
                warningConsumer.accept("Deprecated item prefix 'ce:" + rawId + "' used; convert to 'craftengine:" + rawId + "'");
            }
            // From here on a `ce:` reference is treated exactly like `craftengine:`, including the
            // full-location check below.
            rawProvider = CRAFTENGINE;
        }

        // CraftEngine references like `craftengine:dark_pixel` (single colon) are not valid runtime input.
        // Raw id must be full `<namespace>:<id>` under craftengine:.
        if (rawProvider.equals(CRAFTENGINE) && !rawId.contains(":")) {
            throw new IllegalArgumentException("CraftEngine references require full '<namespace>:<id>' after 'craftengine:'; got '" + rawReference + "'");
        }

        // The constructor repeats trimming and id checks, so keys built through `of` and through
        // `parse` obey the same rules.
        return new ProviderKey(rawProvider, rawId);
    }

    /** @return true for the Minecraft (vanilla) provider namespace */
    public boolean isVanilla() {
        return MINECRAFT.equals(provider);
    }

    /** @return true for the Allium catalog provider namespace */
    public boolean isAllium() {
        return ALLIUM.equals(provider);
    }

    /** @return canonical {@code provider:id} form */
    public String asString() {
        // For a `craftengine` key the output holds two colons, e.g. `craftengine:pack:item`, and
        // parses back to an equal key.
        return provider + ":" + id;
    }

    /** @return canonical {@code provider:id} form */
    @Override
    public String toString() {
        return asString();
    }
}
