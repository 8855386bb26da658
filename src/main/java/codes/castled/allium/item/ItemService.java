package codes.castled.allium.item;

import codes.castled.allium.core.FaultInjection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Allium's item service: provider-aware item identity resolution, instance creation, metadata stamps, and tamper-resistant state management.
 *
 * <h3>State Storage &amp; Schemas</h3>
 * Metadata is stored using dynamic {@link NamespacedKey}s in the format {@code allium:key} or {@code allium:state_propertyname}.
 *
 * <h3>Tamper Resistance &amp; State Write APIs</h3>
 * High-risk behaviors are protected via secret-keyed HMAC signatures. If an item's state was modified on disk,
 * identification will fail the signature verification and default back to a blank/vanilla state.
 *
 * <p>Signed items are bound with {@link #bindSignedBehavior(ItemStack, String, Map)}.
 * State readers should use {@link #getState(ItemStack, String)}; writers use
 * {@link #updateState(ItemStack, Map)}, which re-signs signed items.
 *
 * <h3>Integration Adapters</h3>
 * Register custom item adapters (representing, say, CraftEngine or MythicMobs items)
 * by calling {@link #registerProvider(ItemProviderAdapter)}.
 */
public final class ItemService {
    /**
     * Namespace for every stamp key and state tag; extractStateMap, bindSignedBehavior and
     * clearSignedBehavior only treat keys in this namespace as Allium data.
     */
    public static final String NAMESPACE = "allium";
    /**
     * Only readLegacyMetadata reads this namespace; nothing in this class writes it.
     */
    public static final String LEGACY_CARDS_NAMESPACE = "alliumcards";

    /**
     * identify accepts only a stored value of exactly 1 here; any other value leaves the reference
     * at schema 1.
     */
    public static final NamespacedKey KEY_SCHEMA_VERSION = new NamespacedKey(NAMESPACE, "schema_version");
    /**
     * stampMetadata writes the provider and item-id keys as a pair, and identify builds a stamped
     * appearance only when both are non-blank.
     */
    public static final NamespacedKey KEY_PROVIDER = new NamespacedKey(NAMESPACE, "provider");
    public static final NamespacedKey KEY_ITEM_ID = new NamespacedKey(NAMESPACE, "item_id");
    /**
     * Once this key is present, adopt refuses the stack, so adoption cannot overwrite an existing
     * behavior.
     */
    public static final NamespacedKey KEY_BEHAVIOR_ID = new NamespacedKey(NAMESPACE, "behavior_id");
    /**
     * The instance UUID is part of every signed payload, so a signature only verifies together
     * with the UUID it was made for.
     */
    public static final NamespacedKey KEY_INSTANCE_UUID = new NamespacedKey(NAMESPACE, "instance_uuid");
    public static final NamespacedKey KEY_SIGNATURE = new NamespacedKey(NAMESPACE, "signature");
    /**
     * Only readLegacyMetadata reads this key, as the legacy custom id.
     */
    public static final NamespacedKey KEY_LEGACY_CUSTOM_ITEM_ID = new NamespacedKey(NAMESPACE, "custom_item_id");
    /**
     * A state entry named charge is stored under allium:state_charge; readers strip this prefix
     * and skip a key that has nothing after it.
     */
    public static final String STATE_KEY_PREFIX = "state_";

    /**
     * Keyed by the trimmed, lower-cased provider name; registering an adapter under a name already
     * present replaces it, including the two built-ins added by the constructor.
     */
    private final Map<String, ItemProviderAdapter> providers = new ConcurrentHashMap<>();
    /**
     * A set of accepted variant names plus the initializer that applyVariant runs with the stack
     * and the chosen name.
     */
    private record ItemVariants(Set<String> names,
                                java.util.function.BiConsumer<ItemStack, String> initialize) {
    }

    /** Selects the client model for a tracked item from its current state. */
    @FunctionalInterface
    public interface ModelSelector {
        /** @return the model id, or null to keep the current model. */
        @Nullable Integer select(Map<String, String> state);
    }

    /**
     * Holds at most one variant family per item id, because registerVariants uses putIfAbsent and
     * refuses a second family.
     */
    private final Map<String, ItemVariants> variantsByItem =
            new ConcurrentHashMap<>();
    /**
     * isAddonCraftIngredient looks recipes up by the crafting recipe's key, while
     * isAddonCookingIngredient scans every entry.
     */
    private final Map<NamespacedKey, Recipe> addonRecipes = new ConcurrentHashMap<>();
    
    /** In-memory decorators handling custom material properties or textures. */
    private final Map<String, Consumer<ItemStack>> decorations = new ConcurrentHashMap<>();
    
    /** Registered Allium item definitions by id. */
    private final Map<String, AlliumItemDefinition> alliumDefinitions = new ConcurrentHashMap<>();
    
    /** Maps appearance keys to logical behavior IDs. */
    private final Map<ProviderKey, String> appearanceToBehavior = new ConcurrentHashMap<>();
    /** Signed behaviors whose instances share one deterministic instance UUID. */
    private final Set<String> stackableSignedBehaviors = ConcurrentHashMap.newKeySet();
    /** The preferred appearance key to use when instantiating items of a behavior. */
    private final Map<String, ProviderKey> behaviorPreferredAppearance = new ConcurrentHashMap<>();
    /** Signed behaviors that must never be adopted from arbitrary provider appearances. */
    private final Set<String> privilegedBehaviors = ConcurrentHashMap.newKeySet();
    /** Behaviors whose instances must always carry a verifiable signature. */
    private final Set<String> signedBehaviors = ConcurrentHashMap.newKeySet();
    /** Allium item id → model selector. */
    private final Map<String, ModelSelector> modelSelectors = new ConcurrentHashMap<>();
    /**
     * Holds the full text of each warning already logged. Messages embed behavior and appearance
     * values, so each distinct text is logged once until resetDiagnosticsOnReload clears the set.
     */
    private final Set<String> warnedDiagnostics = ConcurrentHashMap.newKeySet();
    /**
     * Epoch millis at which the adoption window closes; 0 means closed, because the current time
     * is always past it.
     */
    private volatile long privilegedAdoptionWindowUntilEpochMillis = 0L;

    /**
     * Both built-in adapters build their stacks through this factory.
     */
    private final Function<Material, ItemStack> itemStackFactory;
    /**
     * Signs in stampMetadata and updateState, and verifies in identify.
     */
    private final ItemHmacSigner hmacSigner;
    /**
     * Receives each deduplicated warning from warnDiagnosticOnce and, with no deduplication, every
     * privileged adoption.
     */
    private final Consumer<String> diagnosticLogger;

    /**
     * Uses the ItemStack constructor, ItemHmacSigner.randomEphemeral() and a logger that discards
     * every message.
     */
    public ItemService() {
        this(ItemStack::new, ItemHmacSigner.randomEphemeral(), msg -> {});
    }

    public ItemService(ItemHmacSigner hmacSigner, Consumer<String> diagnosticLogger) {
        this(ItemStack::new, hmacSigner, diagnosticLogger);
    }

    public ItemService(Function<Material, ItemStack> itemStackFactory) {
        this(itemStackFactory, ItemHmacSigner.randomEphemeral(), msg -> {});
    }

    /**
     * The built-in adapters are registered last, after the fields they read (itemStackFactory,
     * alliumDefinitions) are set; a later registerProvider under the name minecraft or allium
     * replaces them.
     */
    public ItemService(Function<Material, ItemStack> itemStackFactory, ItemHmacSigner hmacSigner, Consumer<String> diagnosticLogger) {
        this.itemStackFactory = Objects.requireNonNull(itemStackFactory, "itemStackFactory");
        this.hmacSigner = Objects.requireNonNull(hmacSigner, "hmacSigner");
        this.diagnosticLogger = Objects.requireNonNull(diagnosticLogger, "diagnosticLogger");
        registerProvider(new VanillaItemProviderAdapter());
        registerProvider(new BuiltInAlliumProviderAdapter());
    }

    public ItemHmacSigner getHmacSigner() {
        return hmacSigner;
    }

    /** Clears diagnostic dedup state on reload. */
    public void resetDiagnosticsOnReload() {
        // ProviderKey's deprecation warnings are reset too, so both kinds of warning can be logged
        // again after a reload.
        warnedDiagnostics.clear();
        ProviderKey.resetDeprecationWarnings();
    }

    /** Registers or replaces a provider identified by {@link ItemProviderAdapter#providerName()}. */
    public void registerProvider(ItemProviderAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        // The name is normalized, so an adapter reporting " Tags " is stored as "tags" and
        // getProvider("TAGS") finds it.
        providers.put(adapter.providerName().trim().toLowerCase(Locale.ROOT), adapter);
    }

    public Optional<ItemProviderAdapter> getProvider(String providerName) {
        if (providerName == null) {
            return Optional.empty();
        }
        // Looks up with the same trim and lower-case as registerProvider; a null name gives an
        // empty result instead of throwing.
        return Optional.ofNullable(providers.get(providerName.trim().toLowerCase(Locale.ROOT)));
    }

    /** Registers an Allium item definition. */
    public void registerAlliumItem(AlliumItemDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // A definition without a behavior id is stored only by its id. With a behavior id, its
        // provider key is bound to that behavior, and only the first definition for a behavior
        // becomes the preferred appearance, because of putIfAbsent.
        alliumDefinitions.put(definition.id(), definition);
        if (definition.behaviorId() != null) {
            appearanceToBehavior.put(definition.providerKey(), definition.behaviorId());
            behaviorPreferredAppearance.putIfAbsent(definition.behaviorId(), definition.providerKey());
            // The privileged and signed flags only add to their sets; registering the same
            // behavior again without the flags leaves the earlier flags in place.
            if (definition.privileged()) {
                privilegedBehaviors.add(definition.behaviorId());
            }
            if (definition.signed()) {
                signedBehaviors.add(definition.behaviorId());
            }
        }
    }

    /**
     * Registers a privileged signed item whose instances share one deterministic instance UUID,
     * so equal instances stack.
     */
    public void registerStackableSignedItem(AlliumItemDefinition definition) {
        // The definition must be privileged; otherwise this throws before anything is registered.
        if (!definition.privileged()) {
            throw new IllegalArgumentException(
                    "Stackable signed definitions must require signatures");
        }
        registerAlliumItem(definition);
        // With the behavior in this set, stampMetadata gives each new instance the same name-based
        // UUID, so two instances with equal state carry equal signatures and can stack.
        stackableSignedBehaviors.add(definition.behaviorId());
    }

    /** Unregisters a compiled or imported Allium item. */
    public void unregisterAlliumItem(String id) {
        // The id is trimmed and lower-cased before removal; an unknown id returns without touching
        // any other map.
        AlliumItemDefinition definition = alliumDefinitions.remove(
                id.trim().toLowerCase(Locale.ROOT));
        if (definition == null) {
            return;
        }
        // The variant family and decorator keyed by this id go with the definition.
        variantsByItem.remove(definition.id());
        decorations.remove(definition.id());
        if (definition.behaviorId() == null) {
            return;
        }
        // The two-argument removes only drop the binding and the preferred appearance while they
        // still pair this key with this behavior. The three flag sets lose the behavior outright,
        // even where the flag was added through registerPrivilegedBehavior or
        // registerSignedBehavior.
        appearanceToBehavior.remove(definition.providerKey(), definition.behaviorId());
        behaviorPreferredAppearance.remove(definition.behaviorId(), definition.providerKey());
        signedBehaviors.remove(definition.behaviorId());
        stackableSignedBehaviors.remove(definition.behaviorId());
        privilegedBehaviors.remove(definition.behaviorId());
    }

    /** Registers a recipe associated with an addon behavior token. */
    public void registerRecipe(NamespacedKey key, Recipe recipe) {
        // A later registration under the same key replaces the earlier recipe.
        addonRecipes.put(key, recipe);
    }

    /** Removes an addon behavior recipe registration. */
    public void removeRecipe(NamespacedKey key) {
        addonRecipes.remove(key);
    }

    /** Returns whether an exact addon behavior recipe accepts this behavior stack. */
    public boolean isAddonCraftIngredient(ItemStack stack, @Nullable Recipe actual) {
        // Recipes that are not Keyed have no key to look up, so they never count as addon recipes.
        if (!(actual instanceof Keyed keyed)) {
            return false;
        }
        Recipe recipe = addonRecipes.get(keyed.getKey());
        // The stack must identify with a behavior, so a stack whose signature fails verification
        // is refused here as well.
        if (recipe == null || identifyBehavior(stack).isEmpty()) {
            return false;
        }
        Collection<RecipeChoice> choices;
        // Only shaped and shapeless recipes supply choices; any other addon recipe type gives
        // false.
        if (recipe instanceof ShapedRecipe shaped) {
            choices = shaped.getChoiceMap().values();
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            choices = shapeless.getChoiceList();
        } else {
            return false;
        }
        // Only ExactChoice entries count, and one matching choice is enough.
        return choices.stream().anyMatch(choice ->
                choice instanceof RecipeChoice.ExactChoice exact && exact.test(stack));
    }

    /** Whether a cooking station may operate on this behavior item. */
    public boolean isAddonCookingIngredient(ItemStack stack, InventoryType type,
                                            @Nullable ItemStack result) {
        // As with crafting, the stack needs a verified behavior before any recipe is checked.
        if (identifyBehavior(stack).isEmpty()) {
            return false;
        }
        // Returns true at the first cooking recipe whose exact input accepts the stack and whose
        // kind fits the station; otherwise false after the scan.
        for (Recipe recipe : addonRecipes.values()) {
            // A recipe is skipped if it is not a cooking recipe, its input is not an ExactChoice,
            // or a result was given that the recipe's result is not similar to. A null result
            // skips the result test.
            if (!(recipe instanceof CookingRecipe<?> cooking)
                    || !(cooking.getInputChoice() instanceof RecipeChoice.ExactChoice exact)
                    || result != null && !recipe.getResult().isSimilar(result)) {
                continue;
            }
            // FURNACE pairs with FurnaceRecipe, BLAST_FURNACE with BlastingRecipe and SMOKER with
            // SmokingRecipe; any other inventory type makes station false for every recipe.
            boolean station = type == InventoryType.FURNACE
                    ? recipe instanceof FurnaceRecipe
                    : type == InventoryType.BLAST_FURNACE
                    ? recipe instanceof BlastingRecipe
                    : type == InventoryType.SMOKER && recipe instanceof SmokingRecipe;
            if (station && exact.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /** Registers a decorator that applies provider-specific properties or textures to freshly created stacks. */
    public void decorate(String id, Consumer<ItemStack> decoration) {
        // Keyed by Allium item id; createInternal runs a decorator only when the created
        // appearance is an Allium one.
        decorations.put(id, decoration);
    }

    /**
     * Declares an inert cosmetic variant family for one allium item.
     * Names must be lower-case tokens of letters, digits and underscores.
     */
    public void registerVariants(String id, Collection<String> names,
                                 java.util.function.BiConsumer<ItemStack, String> initialize) {
        // Set.copyOf throws on a null name and collapses duplicates before validation.
        final Set<String> accepted = Set.copyOf(names);
        // Each name must match the pattern; "dark_oak" passes, "Dark-Oak" throws, and the family
        // is not stored.
        if (accepted.stream().anyMatch(name -> !name.matches("[a-z0-9_]+"))) {
            throw new IllegalArgumentException("Invalid item variant name for " + id);
        }
        // The initializer is null-checked before putIfAbsent, so a null initializer throws without
        // storing anything.
        if (variantsByItem.putIfAbsent(
                id, new ItemVariants(accepted, Objects.requireNonNull(initialize))) != null) {
            throw new IllegalArgumentException("Variants already registered for " + id);
        }
    }

    /** Variant names currently available for a canonical allium:id reference. */
    public Set<String> variantNames(String reference) {
        // Only references written with the exact prefix allium: are looked up; "allium:lamp" reads
        // the family of id "lamp", and any other form gives an empty set.
        if (!reference.startsWith("allium:")) {
            return Set.of();
        }
        ItemVariants variants = variantsByItem.get(
                reference.substring("allium:".length()));
        return variants == null ? Set.of() : variants.names();
    }

    /** Applies one registered cosmetic variant to a live identified Allium item. */
    public boolean applyVariant(ItemStack stack, String name) {
        // identify runs signature checks, so a stack that fails them resolves to a vanilla
        // reference and is refused.
        ItemRef identity = identify(stack).orElse(null);
        if (identity == null || !identity.appearance().isAllium()) {
            return false;
        }
        String id = identity.appearance().id();
        ItemVariants variants = variantsByItem.get(id);
        AlliumItemDefinition definition = alliumDefinitions.get(id);
        // Applying a variant needs registered variants, a definition still registered, an
        // identified behavior equal to the definition's (both absent counts as equal), and a name
        // from the set.
        if (variants == null || definition == null
                || !Optional.ofNullable(definition.behaviorId()).equals(identity.behaviorId())
                || !variants.names().contains(name)) {
            return false;
        }
        // The initializer changes the stack in place; nothing here re-stamps or re-signs it.
        variants.initialize().accept(stack, name);
        return true;
    }

    /** Resolves the Allium item definition that owns a behavior token. */
    @Nullable
    private AlliumItemDefinition definitionForBehavior(String behaviorId) {
        // Fast path: a token such as "allium:lamp" tries the definition with id "lamp", and takes
        // it only if that definition's behavior is exactly the whole token.
        if (behaviorId.startsWith("allium:")) {
            AlliumItemDefinition def = alliumDefinitions.get(
                    behaviorId.substring("allium:".length()));
            if (def != null && behaviorId.equals(def.behaviorId())) {
                return def;
            }
        }
        // Otherwise scans every definition and returns the first with this behavior. If several
        // definitions share it, ConcurrentHashMap iteration order decides which one wins.
        for (AlliumItemDefinition def : alliumDefinitions.values()) {
            if (behaviorId.equals(def.behaviorId())) {
                return def;
            }
        }
        return null;
    }

    /** Marks a behavior id as signed and privileged. */
    public void registerPrivilegedBehavior(String behaviorId) {
        // A token that normalizes to null is ignored here, whereas bindAppearanceToBehavior throws
        // for one.
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        if (normalized != null) {
            privilegedBehaviors.add(normalized);
        }
    }

    public boolean isPrivilegedBehavior(@Nullable String behaviorId) {
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        // Null or blank input normalizes to null and counts as not privileged.
        return normalized != null && privilegedBehaviors.contains(normalized);
    }

    /**
     * Binds a model selector to an allium item id, re-run whenever the item's
     * state is written. {@code null} removes.
     */
    public void setModelSelector(String alliumItemId, @Nullable ModelSelector selector) {
        // The id is trimmed and lower-cased; lookups use appearance.id() from the stack's stamp as
        // it stands.
        String id = alliumItemId.trim().toLowerCase(Locale.ROOT);
        if (selector == null) {
            modelSelectors.remove(id);
        } else {
            modelSelectors.put(id, selector);
        }
    }

    /**
     * Re-derives a tracked item's model (custom-model-data) from its current state via its
     * registered {@link ModelSelector}.
     *
     * @return whether the stack's model data changed
     */
    public boolean refreshModelSelection(ItemStack stack) {
        // The appearance comes from the raw stamp, not from identify, so this runs without
        // signature verification and only for stamps whose provider is exactly "allium".
        Objects.requireNonNull(stack, "stack");
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta == null ? null : meta.getPersistentDataContainer();
        if (pdc == null) {
            return false;
        }
        ProviderKey appearance = storedAppearanceForStateEdit(pdc);
        if (appearance == null || !"allium".equals(appearance.provider())) {
            return false;
        }
        ModelSelector selector = modelSelectors.get(appearance.id());
        // The selector sees a read-only view of the state; with no selector, or a null answer, the
        // model is left alone.
        Integer value = selector == null ? null
                : selector.select(java.util.Collections.unmodifiableMap(extractStateMap(pdc)));
        // If the selector returns 3 and the item already has model data 3, nothing is written and
        // the result is false.
        if (value == null || (meta.hasCustomModelData()
                && meta.getCustomModelData() == value)) {
            return false;
        }
        meta.setCustomModelData(value);
        // getItemMeta hands out a copy, so the change only reaches the stack through setItemMeta.
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * Called while stamping and after state writes; it only sets model data on the caller's meta,
     * which the caller then writes to the stack.
     */
    private void applyModelSelection(ItemMeta meta, @Nullable ProviderKey appearance,
                                     Map<String, String> state) {
        if (appearance == null || !"allium".equals(appearance.provider())) {
            return;
        }
        ModelSelector selector = modelSelectors.get(appearance.id());
        Integer value = selector == null ? null
                : selector.select(java.util.Collections.unmodifiableMap(state));
        if (value != null) {
            meta.setCustomModelData(value);
        }
    }

    /** Marks a behavior as signed: its instances carry an HMAC signature over their state. */
    public void registerSignedBehavior(String behaviorId) {
        // A token that normalizes to null is ignored.
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        if (normalized != null) {
            signedBehaviors.add(normalized);
        }
    }

    /**
     * Privileged behaviors count as signed here, which makes stampMetadata sign them as well.
     */
    public boolean isSignedBehavior(@Nullable String behaviorId) {
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        return normalized != null && (
                privilegedBehaviors.contains(normalized) || signedBehaviors.contains(normalized));
    }

    /** Returns a registered Allium item definition. */
    public Optional<AlliumItemDefinition> getAlliumItem(String id) {
        // A null id gives empty; the lookup trims and lower-cases the id.
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(alliumDefinitions.get(id.trim().toLowerCase(Locale.ROOT)));
    }

    /** Binds an appearance key to a logical behavior token. */
    public void bindAppearanceToBehavior(ProviderKey appearance, String behaviorId) {
        Objects.requireNonNull(appearance, "appearance");
        String normalizedBehavior = ItemRef.normalizeBehaviorId(behaviorId);
        if (normalizedBehavior == null) {
            throw new IllegalArgumentException("behaviorId must not be null or blank");
        }
        // Replaces any earlier binding for this appearance.
        appearanceToBehavior.put(appearance, normalizedBehavior);
    }

    /** Sets the preferred default appearance used when creating items of a given behavior. */
    public void setPreferredAppearanceForBehavior(String behaviorId, ProviderKey appearance) {
        String normalizedBehavior = ItemRef.normalizeBehaviorId(behaviorId);
        if (normalizedBehavior == null) {
            throw new IllegalArgumentException("behaviorId must not be null or blank");
        }
        Objects.requireNonNull(appearance, "appearance");
        // Replaces the preferred appearance. Any binding from the previous preferred appearance
        // stays in place.
        behaviorPreferredAppearance.put(normalizedBehavior, appearance);
        // Also bind it automatically
        appearanceToBehavior.put(appearance, normalizedBehavior);
    }

    /** Resolves the behavior bound to the given appearance. */
    public Optional<String> resolveBoundBehaviorId(ProviderKey appearance) {
        // A null appearance gives empty instead of a map lookup.
        if (appearance == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(appearanceToBehavior.get(appearance));
    }

    /** Lists all registered Allium item IDs for autocompletion. */
    public List<String> completionIds() {
        // Ids are prefixed and sorted as strings, so "allium:amulet" comes before "allium:lamp".
        return alliumDefinitions.keySet().stream()
                .map(id -> "allium:" + id)
                .sorted()
                .toList();
    }

    /** Returns the current appearance-to-behavior bindings map. */
    public Map<ProviderKey, String> appearanceBindings() {
        // Map.copyOf returns an immutable snapshot; bindings made afterwards do not show in it.
        return Map.copyOf(appearanceToBehavior);
    }

    /** Parses a raw string into a validated appearance {@link ItemRef}. */
    public ItemRef parseRef(String rawReference) {
        // Deprecated forms are refused here; parse warnings are routed through warnDiagnosticOnce,
        // so each distinct text is logged once.
        ProviderKey key = ProviderKey.parse(rawReference, false, this::warnDiagnosticOnce);
        return refForKey(key);
    }

    public ItemRef parseRef(String rawReference, boolean allowDeprecatedCe) {
        // Same as the single-argument form, but allowDeprecatedCe is passed to ProviderKey.parse.
        ProviderKey key = ProviderKey.parse(rawReference, allowDeprecatedCe, this::warnDiagnosticOnce);
        return refForKey(key);
    }

    /** Builds a typed reference for a parsed appearance key. */
    public ItemRef refForKey(ProviderKey key) {
        // The behavior comes from an explicit binding first. For an Allium key it falls back to
        // the definition's behavior, or, when no definition exists, to the key's own string form.
        // A non-Allium key takes default state only from the definition owning its bound behavior.
        // The amount is always 1.
        Objects.requireNonNull(key, "key");
        String boundBehavior = appearanceToBehavior.get(key);
        Map<String, String> defaultState = java.util.Collections.emptyMap();
        if (key.isAllium()) {
            AlliumItemDefinition def = alliumDefinitions.get(key.id());
            if (def != null) {
                if (boundBehavior == null) {
                    boundBehavior = def.behaviorId();
                }
                defaultState = def.defaultState();
            } else {
                if (boundBehavior == null) {
                    boundBehavior = key.asString();
                }
            }
        } else if (boundBehavior != null) {
            AlliumItemDefinition def = definitionForBehavior(boundBehavior);
            if (def != null) {
                defaultState = def.defaultState();
            }
        }
        return new ItemRef(key, boundBehavior, 1, defaultState);
    }

    /** Creates an item instance for a behavior token using its preferred appearance binding. */
    public ResolutionResult createForBehavior(String behaviorId, int amount) {
        // A token that normalizes to null is rejected with an exception.
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        if (normalized == null) {
            throw new IllegalArgumentException("behaviorId must not be null or blank");
        }
        // Without a preferred appearance, the token itself is parsed as the appearance key;
        // getOrDefault evaluates that parse even when a preferred entry exists.
        ProviderKey preferred = behaviorPreferredAppearance.getOrDefault(
                normalized, ProviderKey.parse(normalized));
        // The explicit behavior overrides whatever refForKey bound to the appearance, and the
        // amount is applied before creation.
        ItemRef ref = refForKey(preferred).withBehaviorId(normalized).withAmount(amount);
        return create(ref);
    }

    /** Creates an item instance from a typed instruction and stamps metadata. */
    public ResolutionResult create(ItemRef ref) {
        // Public creation keeps no instance UUID, may take the behavior from the appearance
        // binding, and signs only behaviors registered as signed or privileged.
        return createInternal(ref, null, true, false);
    }

    /**
     * Builds a stack while retaining/clearing/refreshing signed metadata with a precise identity policy.
     */
    private ResolutionResult createInternal(ItemRef ref,
                                            @Nullable String preservedInstanceUuid,
                                            boolean useAppearanceBinding,
                                            boolean preserveSignature) {
        // preservedInstanceUuid carries an identity through a refresh. With useAppearanceBinding
        // false, a binding cannot supply a behavior the ref lacks. preserveSignature forces
        // signing even for a behavior not registered as signed.
        Objects.requireNonNull(ref, "ref");
        ProviderKey appearance = ref.appearance();
        ItemProviderAdapter adapter = providers.get(appearance.provider());
        // An unregistered provider is reported as absent. LOADING and FAILED then each produce
        // their own failure result naming the provider.
        if (adapter == null || adapter.status() == ProviderStatus.ABSENT) {
            return ResolutionResult.providerAbsent(
                    appearance, "Item provider '" + appearance.provider() + "' is not installed or enabled");
        }
        if (adapter.status() == ProviderStatus.LOADING) {
            return ResolutionResult.providerLoading(
                    appearance, "Item provider '" + appearance.provider() + "' is still loading its item registry");
        }
        if (adapter.status() == ProviderStatus.FAILED) {
            return ResolutionResult.providerFailed(
                    appearance, "Item provider '" + appearance.provider() + "' failed to initialize");
        }

        // An unresolved result from the adapter is returned as it is.
        ResolutionResult baseResult = adapter.createItem(appearance.id());
        if (!baseResult.isResolved()) {
            return baseResult;
        }

        ItemStack stack = baseResult.itemStack().orElseThrow();
        // A provider answering with an air stack is reported as an unknown id rather than stamped.
        if (stack.getType() == Material.AIR || stack.getType().isAir()) {
            return ResolutionResult.unknownId(appearance, "Provider returned AIR for " + appearance);
        }
        stack.setAmount(ref.amount());

        // The ref's own behavior wins; the appearance binding is used only when the caller allows
        // it.
        String effectiveBehaviorId = ref.behaviorId().orElseGet(() ->
                useAppearanceBinding ? appearanceToBehavior.get(appearance) : null);
        // Hydrate declared defaults first so callers modify only exceptions.
        Map<String, String> mergedState = new LinkedHashMap<>();
        // Defaults come first and ref state overrides them: defaults {charge=0, mode=idle} with
        // ref state {charge=5} give {charge=5, mode=idle}, in the defaults' order.
        AlliumItemDefinition stateDefinition = effectiveBehaviorId == null
                ? null : definitionForBehavior(effectiveBehaviorId);
        if (stateDefinition != null) {
            mergedState.putAll(stateDefinition.defaultState());
        }
        mergedState.putAll(ref.stateData());

        // Stamping, and signing where required, happen before decoration, so the decorator
        // receives an already stamped stack.
        stampMetadata(stack, ref.schemaVersion(), appearance,
                effectiveBehaviorId, mergedState, preservedInstanceUuid, preserveSignature);

        // Decorate if registered locally
        Consumer<ItemStack> decoration = appearance.isAllium()
                ? decorations.get(appearance.id()) : null;
        // A decorator exists only for Allium appearances that registered one through decorate.
        if (decoration != null) {
            decoration.accept(stack);
        }
        return ResolutionResult.resolved(appearance, stack);
    }

    /**
     * Maps minecraft ids to materials; always reports READY.
     */
    private final class VanillaItemProviderAdapter implements ItemProviderAdapter {
        @Override
        public String providerName() {
            return "minecraft";
        }

        @Override
        public ProviderStatus status() {
            return ProviderStatus.READY;
        }

        @Override
        public ResolutionResult createItem(String id) {
            ProviderKey key = ProviderKey.minecraft(id);
            // Ids that name no material, or an air material, give an unknown-id result.
            org.bukkit.Material material = resolveVanillaMaterial(id);
            if (material == null || material == org.bukkit.Material.AIR || material.isAir()) {
                return ResolutionResult.unknownId(key, "Unknown or disallowed vanilla material: '" + id + "'");
            }
            // Uses the outer service's factory, so a custom factory also builds vanilla stacks.
            return ResolutionResult.resolved(key, ItemService.this.itemStackFactory.apply(material));
        }

        @Override
        public Optional<String> identifyItemId(ItemStack stack) {
            // Reports the lower-cased material name. identify skips this adapter in its native
            // scan and derives the vanilla key itself.
            if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
                return Optional.empty();
            }
            return Optional.of(stack.getType().name().toLowerCase(Locale.ROOT));
        }

        @org.jetbrains.annotations.Nullable
        private org.bukkit.Material resolveVanillaMaterial(String id) {
            // Ids containing a colon are refused, so "minecraft:stone" fails while "stone"
            // resolves to STONE.
            if (id == null || id.isBlank() || id.contains(":")) {
                return null;
            }
            try {
                return org.bukkit.Material.valueOf(id.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * Builds stacks from registered Allium definitions and recognizes stacks by their stamp;
     * always reports READY.
     */
    private final class BuiltInAlliumProviderAdapter implements ItemProviderAdapter {
        @Override
        public String providerName() {
            return "allium";
        }

        @Override
        public ProviderStatus status() {
            return ProviderStatus.READY;
        }

        @Override
        public ResolutionResult createItem(String id) {
            ProviderKey key = ProviderKey.allium(id);
            // The id is trimmed and lower-cased before the lookup.
            AlliumItemDefinition def = alliumDefinitions.get(id.trim().toLowerCase(Locale.ROOT));
            if (def == null) {
                return ResolutionResult.unknownId(key, "Unknown Allium item: '" + key + "'");
            }
            // The carrier material becomes the stack type; identity tags are added later by
            // stampMetadata, not here.
            ItemStack stack = itemStackFactory.apply(def.carrierMaterial());
            ItemMeta meta = stack.getItemMeta();
            // If the stack has no meta, it is returned without name, lore or other properties.
            if (meta != null) {
                if (def.customModelData() != null) {
                    meta.setCustomModelData(def.customModelData());
                }
                if (def.displayName() != null) {
                    String name = def.displayName();
                    // Text with & or < and no § is converted through TextFormatter.toLegacy, so
                    // "&6Lamp" is converted and "§6Lamp" is kept as written.
                    if ((name.contains("&") || name.contains("<")) && !name.contains("§")) {
                        name = codes.castled.allium.text.TextFormatter.toLegacy(name);
                    }
                    meta.setDisplayName(name);
                }
                if (!def.lore().isEmpty()) {
                    List<String> lines = new ArrayList<>(def.lore().size());
                    for (String line : def.lore()) {
                        // Each lore line gets the same conversion rule as the display name.
                        if ((line.contains("&") || line.contains("<")) && !line.contains("§")) {
                            lines.add(codes.castled.allium.text.TextFormatter.toLegacy(line));
                        } else {
                            lines.add(line);
                        }
                    }
                    meta.setLore(lines);
                }
                if (!def.enchantments().isEmpty()) {
                    // Unknown enchantment names are skipped, and runtime or linkage errors are
                    // swallowed so one bad entry does not stop creation. The true argument lets
                    // levels exceed the normal maximum.
                    for (java.util.Map.Entry<String, Integer> entry : def.enchantments().entrySet()) {
                        try {
                            codes.castled.allium.item.library.EnchantmentAdapter.find(entry.getKey())
                                    .ifPresent(ench -> meta.addEnchant(ench, entry.getValue(), true));
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
                if (def.unbreakable()) {
                    meta.setUnbreakable(true);
                }
                if (!def.hideFlags().isEmpty()) {
                    for (String rawFlag : def.hideFlags()) {
                        // "all", in any case, adds every ItemFlag. Other entries are upper-cased,
                        // so "hide_enchants" becomes HIDE_ENCHANTS, and unknown names are ignored.
                        if ("all".equalsIgnoreCase(rawFlag)) {
                            meta.addItemFlags(org.bukkit.inventory.ItemFlag.values());
                            continue;
                        }
                        try {
                            meta.addItemFlags(org.bukkit.inventory.ItemFlag.valueOf(rawFlag.trim().toUpperCase(java.util.Locale.ROOT)));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                // Meta edits only reach the stack through this call.
                stack.setItemMeta(meta);
            }
            return ResolutionResult.resolved(key, stack);
        }

        @Override
        public Optional<String> identifyItemId(ItemStack stack) {
            // Recognition relies on the stamp alone; identify excludes this adapter from its
            // native-provider scan.
            if (stack == null || stack.getItemMeta() == null
                    || stack.getItemMeta().getPersistentDataContainer() == null) {
                return Optional.empty();
            }
            PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
            String provider = pdc.get(KEY_PROVIDER, PersistentDataType.STRING);
            // Only stamps whose provider is exactly "allium" count.
            if (!"allium".equals(provider)) {
                return Optional.empty();
            }
            return Optional.ofNullable(pdc.get(KEY_ITEM_ID, PersistentDataType.STRING));
        }
    }

    /**
     * Opens a time-limited window in which privileged behaviors may be adopted at runtime;
     * a non-positive duration closes it.
     */
    public void enablePrivilegedAdoptionWindow(long durationMillis) {
        // A duration of zero or less closes the window; otherwise a 60000 ms window opened at time
        // t stays open until t + 60000.
        if (durationMillis <= 0L) {
            privilegedAdoptionWindowUntilEpochMillis = 0L;
            return;
        }
        privilegedAdoptionWindowUntilEpochMillis = System.currentTimeMillis() + durationMillis;
    }

    public void disablePrivilegedAdoptionWindow() {
        privilegedAdoptionWindowUntilEpochMillis = 0L;
    }

    public boolean isPrivilegedAdoptionAllowed() {
        // The comparison is strict, so an expired end time stays stored but counts as closed.
        return System.currentTimeMillis() < privilegedAdoptionWindowUntilEpochMillis;
    }

    public long privilegedAdoptionWindowRemainingMillis() {
        // Clamped so a closed or expired window reports 0 rather than a negative value.
        long remaining = privilegedAdoptionWindowUntilEpochMillis - System.currentTimeMillis();
        return Math.max(0L, remaining);
    }

    /** Adopts an existing host item as an Allium item with a custom behavior token. */
    public boolean adopt(ItemStack stack, ProviderKey appearance, String behaviorId,
                         Map<String, String> state) {
        // The short form is a runtime adoption, so privileged behaviors need an open window.
        return adopt(stack, appearance, behaviorId, state, false);
    }

    /**
     * Adopts an existing host item as an Allium item with strict policy for privileged behaviors.
     */
    public boolean adopt(ItemStack stack, ProviderKey appearance, String behaviorId,
                         Map<String, String> state, boolean offlineImport) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(appearance, "appearance");
        // A token that normalizes to null is rejected with an exception.
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        if (normalized == null) {
            throw new IllegalArgumentException("behaviorId must not be null or blank");
        }
        ItemMeta meta = stack.getItemMeta();
        // A stack without meta, or one already carrying a behavior stamp, is refused, so adoption
        // never replaces an existing behavior.
        if (meta == null || meta.getPersistentDataContainer().has(KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            return false;
        }
        boolean privileged = isPrivilegedBehavior(normalized);
        // A privileged runtime adoption needs the offline importer flag or an open window; the
        // refusal warning is logged once per behavior.
        if (privileged && !offlineImport && !isPrivilegedAdoptionAllowed()) {
            warnDiagnosticOnce("Refusing runtime adoption of privileged behavior '" + normalized
                    + "': privileged items require the offline importer or an active adoption window.");
            return false;
        }
        // Mirror createInternal: hydrate declared defaults first so adopted items
        // carry the full authored state (the defaults participate in the signature).
        Map<String, String> merged = new LinkedHashMap<>();
        // Declared defaults come first and the given state overrides them, as in createInternal.
        AlliumItemDefinition definition = definitionForBehavior(normalized);
        if (definition != null) {
            merged.putAll(definition.defaultState());
        }
        merged.putAll(state);
        // Stamps schema 1 with no preserved UUID and no forced signing, so only behaviors
        // registered as signed or privileged get a UUID and signature.
        stampMetadata(stack, 1, appearance, normalized, merged, null, false);
        if (privileged) {
            // Every privileged adoption is logged directly, without deduplication.
            diagnosticLogger.accept("ADOPTED PRIVILEGED ITEM: behavior='" + normalized
                    + "', appearance=" + appearance
                    + (offlineImport ? " (offline importer)" : " (active adoption window)")
                    + " for " + stack.getType());
        }
        return true;
    }

    /** Identifies an appearance and behavior from an item stack. */
    public Optional<ItemRef> identify(@Nullable ItemStack stack) {
        // Null and air stacks have no identity at all and give empty.
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return Optional.empty();
        }
        String vanillaId = stack.getType().name().toLowerCase(Locale.ROOT);
        // Reference used whenever the stack resolves as plain vanilla: the material name as a
        // minecraft key.
        ProviderKey plainVanillaKey = ProviderKey.minecraft(vanillaId);

        int schemaVersion = 1;
        ProviderKey pdcAppearance = null;
        String behaviorId = null;
        String instanceUuid = null;
        String signature = null;
        Map<String, String> state = new LinkedHashMap<>();

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (pdc != null) {
                // Read schema version
                Integer storedSchema = pdc.get(KEY_SCHEMA_VERSION, PersistentDataType.INTEGER);
                // Only schema 1 is accepted; any other stored value falls back to 1.
                if (storedSchema != null && storedSchema >= 1 && storedSchema <= 1) {
                    schemaVersion = storedSchema;
                }

                // Read provider and item id
                String storedProvider = pdc.get(KEY_PROVIDER, PersistentDataType.STRING);
                String storedId = pdc.get(KEY_ITEM_ID, PersistentDataType.STRING);
                // A stamped appearance needs both provider and id; a pair that ProviderKey.of
                // rejects is treated as no stamp.
                if (storedProvider != null && !storedProvider.isBlank() &&
                        storedId != null && !storedId.isBlank()) {
                    try {
                        pdcAppearance = ProviderKey.of(storedProvider, storedId);
                    } catch (IllegalArgumentException ignored) {
                        // Corrupted/invalid provider key
                    }
                }

                // Read behavior, instance UUID, and signature
                String storedBehavior = pdc.get(KEY_BEHAVIOR_ID, PersistentDataType.STRING);
                // A blank behavior is treated as absent.
                if (storedBehavior != null && !storedBehavior.isBlank()) {
                    behaviorId = ItemRef.normalizeBehaviorId(storedBehavior);
                }
                // UUID and signature are read raw here and only judged in the verification step
                // below.
                instanceUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
                signature = pdc.get(KEY_SIGNATURE, PersistentDataType.STRING);

                // Gather state tags
                state.putAll(extractStateMap(pdc));
            }
        }

        // The TreeSet orders native identities by string form, so the set and the warnings built
        // from it read the same every time, and equal keys collapse.
        Set<ProviderKey> nativeAppearances = new TreeSet<>(
                Comparator.comparing(ProviderKey::asString));
        for (ItemProviderAdapter adapter : providers.values()) {
            String pName = adapter.providerName();
            // Only ready external providers are asked; the minecraft and allium adapters are
            // skipped.
            if (!"minecraft".equals(pName) && !"allium".equals(pName) && adapter.status() == ProviderStatus.READY) {
                java.util.Optional<String> externalId = adapter.identifyItemId(stack);
                if (externalId.isPresent() && !externalId.get().isBlank()) {
                    try {
                        // Keys that ProviderKey.of rejects are dropped, so one provider reporting
                        // an invalid id does not stop the scan.
                        nativeAppearances.add(ProviderKey.of(pName, externalId.get()));
                    } catch (IllegalArgumentException ignored) {
                        // Ignore invalid structured keys returned by external plugins
                    }
                }
            }
        }

        ProviderKey nativeAppearance = null;
        // A stamp that one of the native identities confirms wins, even when several providers
        // recognize the stack.
        if (pdcAppearance != null && nativeAppearances.contains(pdcAppearance)) {
            nativeAppearance = pdcAppearance;
            if (nativeAppearances.size() > 1) {
                warnDiagnosticOnce("Multiple native provider identities " + nativeAppearances +
                        "; choosing API-confirmed Allium stamp '" + pdcAppearance +
                        "'. Signature verification still applies.");
            }
        } else if (nativeAppearances.size() == 1) {
            // With no confirmed stamp, a single native identity is taken as the appearance.
            nativeAppearance = nativeAppearances.iterator().next();
        } else if (nativeAppearances.size() > 1) {
            // Several unconfirmed native identities give empty, unlike the other identity failures
            // here, which resolve to plain vanilla.
            warnDiagnosticOnce("Ambiguous native provider identities " + nativeAppearances +
                    " without an API-confirmed Allium stamp; refusing item/behavior matching. Metadata was preserved.");
            return Optional.empty();
        }

        ProviderKey appearance;
        if (nativeAppearance != null) {
            // When the native identity differs from the stamp, the native one becomes the
            // appearance.
            if (pdcAppearance != null && !pdcAppearance.equals(nativeAppearance)) {
                warnDiagnosticOnce("Identity mismatch on item stack: provider API reported '" + nativeAppearance +
                        "' while Allium PDC stamp reported '" + pdcAppearance + "'; resolving appearance to authoritative provider API '" + nativeAppearance + "'.");
                // Unsigned, non-privileged behavior follows the native appearance's binding;
                // signed or privileged claims are kept and verified below.
                if (behaviorId != null && !isPrivilegedBehavior(behaviorId) && signature == null) {
                    behaviorId = appearanceToBehavior.get(nativeAppearance);
                }
            }
            appearance = nativeAppearance;
        } else if (pdcAppearance != null) {
            // A vanilla stamp naming a material other than the stack's own resolves as plain
            // vanilla.
            if (pdcAppearance.isVanilla() && !pdcAppearance.equals(plainVanillaKey)) {
                warnDiagnosticOnce("Identity mismatch on item stack: Allium PDC stamp reported '" + pdcAppearance +
                        "' on carrier '" + plainVanillaKey + "'; resolving as plain " + plainVanillaKey + ".");
                return Optional.of(new ItemRef(1, plainVanillaKey, null, stack.getAmount(), java.util.Collections.emptyMap()));
            }
            ItemProviderAdapter claimedAdapter = providers.get(pdcAppearance.provider());
            // A stamp claiming an external provider that is ready and has an authoritative id
            // check, yet did not recognize the stack, resolves as plain vanilla. If that provider
            // is absent, not ready or not authoritative, the stamp is accepted.
            if (!pdcAppearance.isVanilla() && !pdcAppearance.isAllium() &&
                    claimedAdapter != null && claimedAdapter.status() == ProviderStatus.READY &&
                    claimedAdapter.hasAuthoritativeNativeIdCheck()) {
                warnDiagnosticOnce("Identity mismatch on item stack: Allium PDC stamp reported '" + pdcAppearance +
                        "' but ready provider '" + pdcAppearance.provider() + "' did not recognize the stack; resolving as plain " + plainVanillaKey + ".");
                return Optional.of(new ItemRef(1, plainVanillaKey, null, stack.getAmount(), java.util.Collections.emptyMap()));
            }
            appearance = pdcAppearance;
        } else {
            // No stamp and no native identity: a plain vanilla appearance.
            appearance = plainVanillaKey;
        }

        // Fallback resolution or consistency verification
        if (behaviorId == null && !appearance.isVanilla()) {
            // A non-vanilla appearance without a stamped behavior takes its bound behavior, which
            // then goes through the same signature checks.
            behaviorId = appearanceToBehavior.get(appearance);
        }

        // Enforce cryptographic verification for signed behaviors or items claiming signatures.
        boolean privileged = isPrivilegedBehavior(behaviorId);
        // Verification runs for signed or privileged behaviors even without a signature, and for
        // any stack that carries one, whatever its behavior.
        if (privileged || isSignedBehavior(behaviorId) || signature != null) {
            // With no behavior, the outcome is MISSING without calling the signer, so a stack
            // carrying a signature but no behavior is rejected.
            ItemHmacSigner.VerificationOutcome signatureOutcome = behaviorId == null
                    ? new ItemHmacSigner.VerificationOutcome(
                    ItemHmacSigner.VerificationStatus.MISSING, null)
                    : hmacSigner.verifyDetailed(appearance.provider(), appearance.id(),
                    behaviorId, instanceUuid, state, signature);
            if (!signatureOutcome.isValid()) {
                // Each failure status gets its own warning; every rejection ends in the same plain
                // result below.
                if (signatureOutcome.status() == ItemHmacSigner.VerificationStatus.UNKNOWN_KEY_ID) {
                    warnDiagnosticOnce("CRITICAL HMAC KEY MISMATCH: Item claiming behavior '" +
                            behaviorId + "' on appearance '" + appearance + "' is signed with "
                            + "unknown key ID '" + signatureOutcome.keyId() + "' (active/retired key IDs: "
                            + hmacSigner.keyIds() + "). If you rotated keys or migrated servers, add "
                            + "'retired=" + signatureOutcome.keyId() + ":<hexSecret>' to plugins/Allium/.item-hmac-secret; "
                            + "resolving as plain " + plainVanillaKey);
                } else if (signatureOutcome.status() == ItemHmacSigner.VerificationStatus
                        .UNSUPPORTED_VERSION) {
                    warnDiagnosticOnce("Rejected legacy/unsupported item signature format for '"
                            + behaviorId + "'. Preserve the item and keyring for explicit trusted "
                            + "migration; automatic re-signing is disabled.");
                } else {
                    String reason = signatureOutcome.status() == ItemHmacSigner.VerificationStatus.MISSING
                            ? "missing signature" : "invalid/tampered signature or state";
                    warnDiagnosticOnce("Rejected item claiming behavior '" + behaviorId +
                            "' on appearance '" + appearance + "' (" + reason + "); resolving as plain " + plainVanillaKey);
                }
                
                // The rejected stack is reported as plain vanilla with its amount, no behavior and
                // empty state; its stamp stays on the stack.
                return Optional.of(new ItemRef(1, plainVanillaKey, null, stack.getAmount(), java.util.Collections.emptyMap()));
            }
        }

        // Verified or unsigned identities keep their schema version, behavior and full state.
        return Optional.of(new ItemRef(schemaVersion, appearance, behaviorId, stack.getAmount(), state));
    }

    /** Reads legacy Allium/AlliumCards metadata for import or alias migrations. */
    public LegacyItemMetadata readLegacyMetadata(@Nullable ItemStack stack) {
        // Null and air stacks give the EMPTY constant.
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return LegacyItemMetadata.EMPTY;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || meta.getPersistentDataContainer() == null) {
            return LegacyItemMetadata.EMPTY;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        String legacyCustomId = pdc.get(KEY_LEGACY_CUSTOM_ITEM_ID, PersistentDataType.STRING);
        // A blank legacy id counts as absent; otherwise it is trimmed.
        Optional<String> customIdOpt = legacyCustomId != null && !legacyCustomId.isBlank()
                ? Optional.of(legacyCustomId.trim()) : Optional.empty();

        Map<String, String> cardsTags = new LinkedHashMap<>();
        // Collects string tags from the legacy namespace, and allium-namespace keys starting with
        // "alliumcards", by their key without namespace.
        for (NamespacedKey key : pdc.getKeys()) {
            if (LEGACY_CARDS_NAMESPACE.equals(key.getNamespace())) {
                String val = pdc.get(key, PersistentDataType.STRING);
                if (val != null) {
                    cardsTags.put(key.getKey(), val);
                }
            } else if (NAMESPACE.equals(key.getNamespace()) && key.getKey().startsWith("alliumcards")) {
                String val = pdc.get(key, PersistentDataType.STRING);
                if (val != null) {
                    cardsTags.put(key.getKey(), val);
                }
            }
        }

        // Returns EMPTY when neither legacy source was found.
        if (customIdOpt.isEmpty() && cardsTags.isEmpty()) {
            return LegacyItemMetadata.EMPTY;
        }
        return new LegacyItemMetadata(customIdOpt, cardsTags);
    }

    /** Reads the bound behavior token from an item stack. */
    public Optional<String> identifyBehavior(@Nullable ItemStack stack) {
        // The behavior comes through identify, so tokens whose verification fails are not
        // reported.
        return identify(stack).flatMap(ItemRef::behaviorId);
    }

    /** Returns this item's unique instance ID, if stamped. */
    public Optional<String> instanceUuid(@Nullable ItemStack stack) {
        // Reads the raw stamp without verification, so tampered stacks still report their UUID;
        // blank values count as absent.
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return Optional.empty();
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String uuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
        return uuid == null || uuid.isBlank() ? Optional.empty() : Optional.of(uuid);
    }

    /** Whether an item is identified as an Allium custom item. */
    public boolean isCustomItem(@Nullable ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return false;
        }
        // A stack counts as custom if it resolves with a behavior or a non-vanilla appearance; one
        // failing verification resolves as plain vanilla and gives false.
        return identify(stack)
                .map(ref -> ref.behaviorId().isPresent() || !ref.appearance().isVanilla())
                .orElse(false);
    }

    /** Whether an item matches a target reference (strict behavior token lookup). */
    public boolean matches(@Nullable ItemStack stack, ItemRef target) {
        Objects.requireNonNull(target, "target");
        Optional<ItemRef> identifiedOpt = identify(stack);
        if (identifiedOpt.isEmpty()) {
            return false;
        }
        ItemRef actual = identifiedOpt.get();

        // Appearances must be equal; there is no fallback to the behavior alone.
        if (!actual.appearance().equals(target.appearance())) {
            return false;
        }

        // A target without a behavior accepts any behavior, including none.
        if (target.behaviorId().isPresent() && !target.behaviorId().equals(actual.behaviorId())) {
            return false;
        }

        // Target state is a subset check: {mode=on} matches an item with {mode=on, charge=3}; a
        // required key absent from the item fails.
        for (Map.Entry<String, String> reqState : target.stateData().entrySet()) {
            String actualVal = actual.stateData().get(reqState.getKey());
            if (!Objects.equals(reqState.getValue(), actualVal)) {
                return false;
            }
        }

        return true;
    }

    /** Whether an item stack matches a logical behavior id. */
    public boolean matchesBehavior(@Nullable ItemStack stack, String expectedBehaviorId) {
        // A token that normalizes to null never matches.
        String normalized = ItemRef.normalizeBehaviorId(expectedBehaviorId);
        if (normalized == null) {
            return false;
        }
        return identifyBehavior(stack).map(normalized::equals).orElse(false);
    }

    /** Reads a specific dynamic state tag. */
    public Optional<String> getState(@Nullable ItemStack stack, String stateKey) {
        if (stack == null || stateKey == null || stateKey.isBlank()) {
            return Optional.empty();
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || meta.getPersistentDataContainer() == null) {
            return Optional.empty();
        }
        // The key is trimmed and lower-cased to match stored tags; reading through identify means
        // a stack that fails verification shows empty state.
        String name = stateKey.trim().toLowerCase(Locale.ROOT);
        return identify(stack).map(ref -> ref.stateData().get(name));
    }

    /** Writes a specific dynamic state tag. */
    public void setState(ItemStack stack, String stateKey, String value) {
        Objects.requireNonNull(stateKey, "stateKey");
        Objects.requireNonNull(value, "value");
        // Map.of with one entry routes the single write through the batch path, with the same
        // checks and re-signing; its result is discarded.
        updateState(stack, Map.of(stateKey, value));
    }

    /**
     * Applies related state changes together and, for signed items, writes one signature
     * describing the final state.
     */
    public boolean updateState(ItemStack stack, Map<String, String> changes) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(changes, "changes");
        // Keys are trimmed and lower-cased, so "Mode" and "mode" both map to mode and the one met
        // later in the map's iteration wins.
        Map<String, String> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, String> change : changes.entrySet()) {
            String stateKey = Objects.requireNonNull(change.getKey(), "stateKey")
                    .trim().toLowerCase(Locale.ROOT);
            if (stateKey.isEmpty()) {
                throw new IllegalArgumentException("stateKey must not be blank");
            }
            normalized.put(stateKey,
                    Objects.requireNonNull(change.getValue(), "value for " + stateKey));
        }
        // An empty change set succeeds without touching the stack.
        if (normalized.isEmpty()) {
            return true;
        }
        // A tripped fault point fails the write before anything changes.
        if (FaultInjection.trip("item.state-write")) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc == null) {
            return false;
        }

        // Appearance and behavior come from the raw stamp, with the binding as the fallback
        // behavior, to decide whether this write must be signed.
        ProviderKey storedAppearance = storedAppearanceForStateEdit(pdc);
        String storedBehavior = ItemRef.normalizeBehaviorId(
                pdc.get(KEY_BEHAVIOR_ID, PersistentDataType.STRING));
        if (storedBehavior == null && storedAppearance != null) {
            storedBehavior = appearanceToBehavior.get(storedAppearance);
        }
        String existingSig = pdc.get(KEY_SIGNATURE, PersistentDataType.STRING);
        String newSig = null;
        // Privileged behaviors and any stack that already carries a signature take the signing
        // path.
        if (isPrivilegedBehavior(storedBehavior) || existingSig != null) {
            String instanceUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
            // Signing needs a stamped appearance, a behavior and a non-blank instance UUID;
            // without them the write is refused.
            if (storedAppearance == null || storedBehavior == null
                    || instanceUuid == null || instanceUuid.isBlank()) {
                return false;
            }
            // The stack must verify through identify and agree with the stamp, so a tampered item
            // is never given a fresh signature.
            ItemRef verified = identify(stack).orElse(null);
            if (verified == null
                    || !storedAppearance.equals(verified.appearance())
                    || !Optional.of(storedBehavior).equals(verified.behaviorId())) {
                return false;
            }
            // The new signature covers the verified state plus the changes and is computed before
            // any tag is written, so a refusal above leaves the stack as it was.
            Map<String, String> updatedState = new LinkedHashMap<>(verified.stateData());
            updatedState.putAll(normalized);
            newSig = hmacSigner.sign(verified.appearance().provider(),
                    verified.appearance().id(), storedBehavior, instanceUuid, updatedState);
        }

        // Only the changed tags are written; the other state tags stay as they are.
        for (Map.Entry<String, String> change : normalized.entrySet()) {
            pdc.set(new NamespacedKey(NAMESPACE, STATE_KEY_PREFIX + change.getKey()),
                    PersistentDataType.STRING, change.getValue());
        }
        if (newSig != null) {
            pdc.set(KEY_SIGNATURE, PersistentDataType.STRING, newSig);
        }
        // The selector sees the full state after the writes, read back from the container.
        applyModelSelection(meta, storedAppearance, extractStateMap(pdc));
        // Tags, signature and model data all reach the stack in this one write.
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * Resolves the appearance whose PDC marker/signature should protect a tracked-state edit.
     */
    @Nullable
    private static ProviderKey storedAppearanceForStateEdit(PersistentDataContainer pdc) {
        // Needs both provider and id non-blank; a pair ProviderKey.of rejects gives null.
        String provider = pdc.get(KEY_PROVIDER, PersistentDataType.STRING);
        String id = pdc.get(KEY_ITEM_ID, PersistentDataType.STRING);
        if (provider == null || provider.isBlank() || id == null || id.isBlank()) {
            return null;
        }
        try {
            return ProviderKey.of(provider, id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * TOFU (Trust On First Use) binding.
     * Stamps and signs the item with the provided behavior ID and states, replacing any previous Allium state.
     *
     * @param stack The item stack to bind and sign
     * @param behaviorId The signed behavior identifier
     * @param stateData The state map to sign (e.g., owner UUID, hand, metadata)
     * @return true if binding and signing succeeded
     */
    public boolean bindSignedBehavior(ItemStack stack, String behaviorId, Map<String, String> stateData) {
        // Only a null stack throws; every other refusal returns false.
        Objects.requireNonNull(stack, "stack");
        String normalized = ItemRef.normalizeBehaviorId(behaviorId);
        // A token that normalizes to null, or an air stack, is refused before any change.
        if (normalized == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc == null) {
            return false;
        }

        // Get existing instance UUID to keep it, or generate a new one if missing
        String existingUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
        
        // Determine appearance for HMAC signature
        ProviderKey appearance = ProviderKey.minecraft(stack.getType().name().toLowerCase(Locale.ROOT));
        
        // Prefer the identity reported by a ready external provider.
        for (ItemProviderAdapter adapter : providers.values()) {
            // Starts from the material's minecraft key and takes the first ready external provider
            // that recognizes the stack. With several such providers, ConcurrentHashMap iteration
            // order picks one; invalid keys move on to the next provider.
            String pName = adapter.providerName();
            if ("minecraft".equals(pName) || "allium".equals(pName)) continue;
            if (adapter.status() == ProviderStatus.READY) {
                java.util.Optional<String> externalId = adapter.identifyItemId(stack);
                if (externalId.isPresent() && !externalId.get().isBlank()) {
                    try {
                        appearance = ProviderKey.of(pName, externalId.get());
                        break;
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        // Strip stale state tags before stamping the new state.
        for (org.bukkit.NamespacedKey key : new java.util.ArrayList<>(pdc.getKeys())) {
            // Only state tags are stripped; the behavior, UUID and signature keys stay and are
            // overwritten by stampMetadata. The loop runs over a copied key list, so removals do
            // not disturb it.
            if ("allium".equals(key.getNamespace()) && key.getKey().startsWith(STATE_KEY_PREFIX)) {
                pdc.remove(key);
            }
        }
        // stampMetadata fetches meta from the stack again, so without this write the removed tags
        // would come back.
        stack.setItemMeta(meta); // push stripped state

        Map<String, String> normalizedState = new LinkedHashMap<>();
        if (stateData != null) {
            stateData.forEach((k, v) -> {
                // Null or blank keys and null values are dropped; keys are trimmed and lower-cased
                // like other state writes.
                if (k != null && !k.isBlank() && v != null) {
                    normalizedState.put(k.trim().toLowerCase(Locale.ROOT), v);
                }
            });
        }
        // Forces signing whatever the behavior's registration, and keeps the existing UUID, or
        // lets stampMetadata create one when it is missing.
        stampMetadata(stack, 1, appearance, normalized, normalizedState, existingUuid, true);
        return true;
    }

    /**
     * Clears an Allium behavior, signature, and state from an item stack,
     * returning it to a natural vanilla fallback state.
     *
     * @param stack The item stack to unbind
     * @return true if the stamp was found and cleared
     */
    public boolean clearSignedBehavior(ItemStack stack) {
        // Null and air stacks report false without any change.
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null || meta.getPersistentDataContainer() == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The result is true if a behavior or signature was present, or if any state tag is
        // removed below.
        boolean hadAny = pdc.has(KEY_BEHAVIOR_ID, PersistentDataType.STRING)
                || pdc.has(KEY_SIGNATURE, PersistentDataType.STRING);

        // Clear Allium stamps
        pdc.remove(KEY_SCHEMA_VERSION);
        // The provider, item id, behavior, UUID and signature stamps are removed as well; removing
        // an absent key is harmless.
        pdc.remove(KEY_PROVIDER);
        pdc.remove(KEY_ITEM_ID);
        pdc.remove(KEY_BEHAVIOR_ID);
        pdc.remove(KEY_INSTANCE_UUID);
        pdc.remove(KEY_SIGNATURE);

        // Clear namespaced state tags
        for (org.bukkit.NamespacedKey key : new java.util.ArrayList<>(pdc.getKeys())) {
            // Runs over a copied key list, so removing tags does not disturb the iteration.
            if (NAMESPACE.equals(key.getNamespace()) && key.getKey().startsWith(STATE_KEY_PREFIX)) {
                pdc.remove(key);
                hadAny = true;
            }
        }

        // Nothing is cleared on the stack until the meta is written back here.
        stack.setItemMeta(meta);
        return hadAny;
    }

    /**
     * Clones an existing item stack into a new physical stack instance.
     * <p>
     * <b>Security Caution:</b> Binary-copying an HMAC-SIGNED item clones
     * the signature and instance UUID as well.
     *
     * @param stack The source item stack
     * @param newAmount The amount for the cloned stack
     * @return a clone of the source stack with the requested amount
     */
    public ItemStack cloneItem(ItemStack stack, int newAmount) {
        Objects.requireNonNull(stack, "stack");
        // Amounts below 1 are refused; larger amounts are not capped here.
        if (newAmount < 1) {
            throw new IllegalArgumentException("newAmount must be >= 1");
        }
        // The clone carries the whole container, including signature and instance UUID, so the
        // copy verifies the same as the source.
        ItemStack copy = stack.clone();
        copy.setAmount(newAmount);
        return copy;
    }

    /**
     * Refreshes the visual appearance (provider and item id) of an existing stack
     * while preserving its semantic state and instance identity.
     *
     * <p>This rebuilds the stack from the provider, never from the current
     * stack, so a tampered carrier material cannot be copied onto a new identity.
     */
    public ResolutionResult swapOrRefreshAppearance(ItemStack existingStack, ProviderKey newAppearance) {
        Objects.requireNonNull(existingStack, "existingStack");
        Objects.requireNonNull(newAppearance, "newAppearance");

        // identify is empty for null and air stacks, and also when native identities are
        // ambiguous; both cases throw here.
        ItemRef current = identify(existingStack)
                .orElseThrow(() -> new IllegalArgumentException("Cannot refresh empty or AIR stack"));

        String existingInstanceUuid = null;
        String existingSignature = null;
        boolean claimsBehavior = false;
        ItemMeta meta = existingStack.getItemMeta();
        if (meta != null && meta.getPersistentDataContainer() != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Raw stamp values are read so they can be compared with the verified identity.
            existingInstanceUuid = pdc.get(KEY_INSTANCE_UUID, PersistentDataType.STRING);
            existingSignature = pdc.get(KEY_SIGNATURE, PersistentDataType.STRING);
            claimsBehavior = pdc.has(KEY_BEHAVIOR_ID, PersistentDataType.STRING);
        }

        // Never re-sign a stack that resolved as plain/unverified. Its mutable state must not
        // inherit cryptographic identity through a refresh.
        if ((existingSignature != null || claimsBehavior) && current.behaviorId().isEmpty()) {
            // A signature or behavior stamp that identify did not confirm means verification
            // failed, so the refresh is refused instead of re-signing that state.
            return ResolutionResult.rejected(newAppearance,
                    "Refusing to refresh a stack whose Allium identity failed verification");
        }
        // A verified behavior is kept. Otherwise a non-vanilla stack takes the new appearance's
        // binding, and a vanilla stack gets none.
        String nextBehavior = current.behaviorId().orElseGet(() -> current.appearance().isVanilla()
                ? null : appearanceToBehavior.get(newAppearance));

        // A behavior that arrives only through the new appearance's binding must not be
        // privileged.
        if (current.behaviorId().isEmpty() && isPrivilegedBehavior(nextBehavior)) {
            return ResolutionResult.rejected(newAppearance,
                    "Refusing to attach privileged behavior '" + nextBehavior + "' through an appearance refresh");
        }

        // The verified state and the stack's amount carry over to the new appearance.
        ItemRef updatedRef = new ItemRef(
                current.schemaVersion(),
                newAppearance,
                nextBehavior,
                existingStack.getAmount(),
                current.stateData()
        );
        // Forced signing is kept only for a signature that verified. The existing UUID is passed
        // on, and binding lookup is turned off because nextBehavior already settled the behavior.
        boolean verifiedSignature = existingSignature != null && current.behaviorId().isPresent();
        return createInternal(updatedRef, existingInstanceUuid, false, verifiedSignature);
    }

    private Map<String, String> extractStateMap(PersistentDataContainer pdc) {
        // Scans every key of the container and keeps only allium:state_ keys, named without the
        // prefix.
        Map<String, String> state = new LinkedHashMap<>();
        for (org.bukkit.NamespacedKey key : pdc.getKeys()) {
            if (NAMESPACE.equals(key.getNamespace()) && key.getKey().startsWith(STATE_KEY_PREFIX)) {
                String stateName = key.getKey().substring(STATE_KEY_PREFIX.length());
                if (stateName.isEmpty()) {
                    continue;
                }
                // A non-text tag triggers a once-only warning but is still read through
                // stateValue, and the signature check decides whether the value is accepted.
                if (!pdc.has(key, PersistentDataType.STRING)) {
                    // A non-text tag was written outside Allium; it is still read as text
                    // and the signature decides trust.
                    warnDiagnosticOnce("Item state tag " + key + " is not text; something outside "
                            + "Allium rewrote this item's data. It is read as text and its signature "
                            + "still decides trust.");
                }
                // Values that stateValue cannot read as text are left out of the map.
                String value = stateValue(pdc, key);
                if (value != null) {
                    state.put(stateName, value);
                }
            }
        }
        return state;
    }

    /** Reads a state tag as text, converting byte, integer and long tags. */
    @Nullable
    static String stateValue(PersistentDataContainer pdc, org.bukkit.NamespacedKey key) {
        // String tags are returned as stored.
        if (pdc.has(key, PersistentDataType.STRING)) {
            return pdc.get(key, PersistentDataType.STRING);
        }
        // Byte 0 reads as "false", 1 as "true", and any other byte as its number, so 7 reads as
        // "7".
        if (pdc.has(key, PersistentDataType.BYTE)) {
            Byte value = pdc.get(key, PersistentDataType.BYTE);
            return value == null ? null : value == 0 ? "false" : value == 1
                    ? "true" : Byte.toString(value);
        }
        // Integers and longs read as decimal text; 42 reads as "42".
        if (pdc.has(key, PersistentDataType.INTEGER)) {
            Integer value = pdc.get(key, PersistentDataType.INTEGER);
            return value == null ? null : Integer.toString(value);
        }
        if (pdc.has(key, PersistentDataType.LONG)) {
            Long value = pdc.get(key, PersistentDataType.LONG);
            return value == null ? null : Long.toString(value);
        }
        // Any other tag type gives null, and the caller skips it.
        return null;
    }

    /**
     * Writes tags over whatever the stack already holds; only bindSignedBehavior strips old state
     * tags before calling this.
     */
    private void stampMetadata(ItemStack stack, int schemaVersion, ProviderKey appearance,
                               @Nullable String behaviorId, Map<String, String> stateData,
                               @Nullable String preservedInstanceUuid, boolean preserveSignature) {
        // Vanilla plain items must NOT be stamped to preserve vanilla identity and stack compatibility
        if (appearance.isVanilla() && behaviorId == null && stateData.isEmpty()) {
            // A vanilla appearance with no behavior and no state gets no tags, so the stack stays
            // identical to an unstamped one and still stacks with it.
            return;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc != null) {
            // The schema version is written for every stack that gets past the vanilla check.
            pdc.set(KEY_SCHEMA_VERSION, PersistentDataType.INTEGER, schemaVersion);
            // Only write provider/item_id keys if behaviorId is present or appearance is not vanilla.
            if (!appearance.isVanilla() || behaviorId != null) {
                pdc.set(KEY_PROVIDER, PersistentDataType.STRING, appearance.provider());
                pdc.set(KEY_ITEM_ID, PersistentDataType.STRING, appearance.id());
            }

            // Write dynamic state tags
            for (Map.Entry<String, String> entry : stateData.entrySet()) {
                // A key such as charge is written to allium:state_charge as text.
                NamespacedKey stateKey = new NamespacedKey(NAMESPACE, STATE_KEY_PREFIX + entry.getKey());
                pdc.set(stateKey, PersistentDataType.STRING, entry.getValue());
            }

            // Write behavior ID, instance UUID, and signature if present
            if (behaviorId != null && !behaviorId.isBlank()) {
                // Blank behavior strings are not written.
                pdc.set(KEY_BEHAVIOR_ID, PersistentDataType.STRING, behaviorId);
                
                // Signing happens for registered signed or privileged behaviors, or when the
                // caller forces it.
                if (isSignedBehavior(behaviorId) || preserveSignature) {
                    String instanceUuid = preservedInstanceUuid;
                    // A preserved UUID is reused. Otherwise stackable behaviors get a name-based
                    // UUID from the behavior's UTF-8 bytes, the same value for every instance, and
                    // all others get a random UUID.
                    if (instanceUuid == null || instanceUuid.isBlank()) {
                        // Stackable signed behaviors deliberately produce equivalent
                        // instances. Every other signed behavior gets a per-instance identity.
                        instanceUuid = stackableSignedBehaviors.contains(behaviorId)
                                ? UUID.nameUUIDFromBytes(
                                        behaviorId.getBytes(StandardCharsets.UTF_8)).toString()
                                : UUID.randomUUID().toString();
                    }

                    // The signature covers provider, item id, behavior, instance UUID and the full
                    // state written above.
                    String signature = hmacSigner.sign(appearance.provider(), appearance.id(),
                            behaviorId, instanceUuid, stateData);

                    pdc.set(KEY_INSTANCE_UUID, PersistentDataType.STRING, instanceUuid);
                    pdc.set(KEY_SIGNATURE, PersistentDataType.STRING, signature);
                }
            }
        }
        // The model is chosen from the stamped state before the single write back to the stack.
        applyModelSelection(meta, appearance, stateData);
        stack.setItemMeta(meta);
    }

    private void warnDiagnosticOnce(String message) {
        // Set.add returns false for a message already logged, so each distinct text reaches the
        // logger once.
        if (warnedDiagnostics.add(message)) {
            diagnosticLogger.accept(message);
        }
    }
}
