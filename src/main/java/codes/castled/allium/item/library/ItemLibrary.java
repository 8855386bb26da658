/*
 * Builds the stacks for a give request one reference at a time. A reference may be expanded
 * through the optional alias database. It is then resolved into stacks, either from raw data via
 * ComponentAdapter or through the item service with privileged and signed-behavior checks. Alias
 * tokens, then command tokens, are applied to each stack. Notices are collected without
 * duplicates, and each stack travels with its skull future, if any, inside Prepared.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemReference;
import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.item.spec.MetaToken;
import codes.castled.allium.item.spec.RawItemData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a parsed {@link GiveSpec} into stacks: resolve each reference through
 * the item service, apply the trailing tokens, and return the build plus any
 * skull lookup still resolving. Lookup of the target and delivery stay with
 * the caller.
 */
public final class ItemLibrary {

    /** Most copies of a signed item one request may mint. */
    public static final int MAX_SIGNED_STACKS = 36;

    /**
     * Set after construction through database(); while it is null, references are resolved as
     * written with no alias expansion.
     */
    private LegacyItemDatabase database;

    public void database(final LegacyItemDatabase database) {
        this.database = database;
    }

    private final ItemService items;
    private final ComponentAdapter components;
    private final SkullProfiles skulls;
    /**
     * Resolves every token key that is not a known keyword; defaults to EnchantmentAdapter::find.
     */
    private final Function<String, Optional<Enchantment>> enchantments;

    public ItemLibrary(final ItemService items, final ComponentAdapter components, final SkullProfiles skulls) {
        this(items, components, skulls, EnchantmentAdapter::find);
    }

    public ItemLibrary(final ItemService items, final ComponentAdapter components, final SkullProfiles skulls,
            final Function<String, Optional<Enchantment>> enchantments) {
        this.items = Objects.requireNonNull(items, "items");
        this.components = Objects.requireNonNull(components, "components");
        this.skulls = Objects.requireNonNull(skulls, "skulls");
        this.enchantments = Objects.requireNonNull(enchantments, "enchantments");
    }

    /**
     * One built stack and, when an owner token was given, the skull profile
     * lookup that belongs to it.
     */
    public record PreparedItem(ItemStack stack, @Nullable CompletableFuture<SkullProfiles.Resolved> skull) {
        @Nullable
        public CompletableFuture<SkullProfiles.Resolved> skull() {
            return skull;
        }
    }

    public record Prepared(List<PreparedItem> items, List<String> warnings) {
        public Prepared {
            // Both lists are copied, so a Prepared cannot change after it is built.
            items = List.copyOf(items);
            warnings = List.copyOf(warnings);
        }
        public int requested() {
            // Total items across all stacks, e.g. stacks of 64 and 36 give 100.
            return items.stream().mapToInt(p -> p.stack().getAmount()).sum();
        }
        public boolean async() {
            // True when at least one skull lookup is still running; a null future or a finished
            // one does not count.
            return items.stream().anyMatch(p -> p.skull() != null && !p.skull().isDone());
        }
    }

    public Prepared build(final GiveSpec spec, final boolean mayGivePrivileged) {
        return build(spec, mayGivePrivileged, false);
    }

    public Prepared build(final GiveSpec spec, final boolean mayGivePrivileged, final boolean allowUnsafe) {
        return build(spec, mayGivePrivileged, allowUnsafe, OptionalInt.of(1));
    }

    public Prepared buildForGive(final GiveSpec spec, final boolean mayGivePrivileged, final boolean allowUnsafe) {
        // No default amount, so a reference without one becomes one full stack in split, or a
        // single copy of a signed item.
        return build(spec, mayGivePrivileged, allowUnsafe, OptionalInt.empty());
    }

    private Prepared build(final GiveSpec spec, final boolean mayGivePrivileged,
            final boolean allowUnsafe, final OptionalInt defaultAmount) {
        final OptionalInt amount = spec.amount().isPresent() ? spec.amount() : defaultAmount;
        final List<PreparedItem> out = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        for (ItemReference reference : spec.items()) {
            // Fresh for each reference, so alias tokens from one reference never reach the next.
            final ArrayList<MetaToken> localTokens = new ArrayList<>();
            // Precedence for each reference: its own amount, then the spec-wide amount, then the
            // entry point's default.
            final OptionalInt count = reference.amount().isPresent() ? reference.amount() : amount;
            // Alias entries expand to their own give text; the alias's tokens
            // apply before the command's tokens.
            if (this.database != null) {
                final String raw = reference.text();
                final int open = ItemSpecLexer.indexOfOpenGroup(raw);
                // Only the text before the group index the lexer reports is looked up; a negative
                // index means there is no group and the whole text is used.
                final String alias = this.database.lookup(open < 0 ? raw : raw.substring(0, open));
                if (alias != null) {
                    // An alias whose text holds a semicolon cannot take raw data, so the request
                    // fails instead of appending it.
                    if (reference.raw().isPresent() && alias.contains(";")) {
                        throw new ItemBuildException("raw data cannot override a complex item alias");
                    }
                    // The alias text, plus any raw data from the command, is parsed again. Only
                    // its first item replaces the reference, and its tokens go in ahead of the
                    // command's.
                    final GiveSpec expanded = new ItemSpecParser(true)
                            .parse(alias + (reference.raw().isPresent() ? reference.raw().get().text() : ""));
                    reference = expanded.items().get(0);
                    localTokens.addAll(expanded.tokens());
                }
            }
            localTokens.addAll(spec.tokens());
            final List<ItemStack> stacks = resolve(reference, count, mayGivePrivileged);
            for (final ItemStack stack : stacks) {
                // Enchantments carried in raw data go through the same checks
                // as enchantment tokens.
                if (reference.raw().isPresent()) {
                    // Runs before the tokens, so unless unsafe is allowed, raw enchantments are
                    // checked against each other, and token enchantments later meet them as
                    // existing ones.
                    for (final String notice : EnchantmentAdapter.validateRaw(stack, allowUnsafe)) {
                        if (!warnings.contains(notice)) warnings.add(notice);
                    }
                }
                // Each stack, including every clone from split, gets its own token pass and so its
                // own skull lookup when an owner token is present.
                final CompletableFuture<SkullProfiles.Resolved> skull
                        = applyTokens(stack, localTokens, warnings, allowUnsafe);
                out.add(new PreparedItem(stack, skull));
            }
        }
        return new Prepared(out, warnings);
    }

    private List<ItemStack> resolve(
            final ItemReference reference,
            final OptionalInt requested,
            final boolean mayGivePrivileged
    ) {
        final ProviderKey key = reference.key();
        if (reference.raw().isPresent()) {
            return split(this.components.create(key, reference.raw().get(), 1), requested);
        }
        // One sample at amount 1 is created first; it is inspected for its behavior and then
        // reused as the first copy or as the split template.
        final ResolutionResult first = this.items.create(new ItemRef(key, null, 1, Map.of()));
        final ItemStack sample = unwrap(first, reference);
        // Refusal decides on the behavior id the item service identifies.
        final Optional<String> behavior = this.items.identify(sample).flatMap(ItemRef::behaviorId);
        // Refused only when the behavior is privileged and mayGivePrivileged is false.
        if (behavior.isPresent() && this.items.isPrivilegedBehavior(behavior.get())
                && !mayGivePrivileged) {
            throw new ItemBuildException.Privileged(behavior.get(), reference.text());
        }
        // Signed behaviors mint one identity per copy; cloning would duplicate
        // it, so each copy is created separately.
        if (behavior.isPresent() && this.items.isSignedBehavior(behavior.get())) {
            // With no amount a signed item gives one copy, unlike split's full stack; e.g. 40
            // requested exceeds 36 and is refused before any extra copy is made.
            final int amount = requested.orElse(1);
            if (amount > MAX_SIGNED_STACKS) {
                throw new ItemBuildException(reference.text() + " is minted one per stack; give at most "
                        + MAX_SIGNED_STACKS + " at once");
            }
            final List<ItemStack> stacks = new ArrayList<>();
            stacks.add(sample);
            // Starts at 1 because the sample is the first copy; each further copy is a separate
            // create call, and any unresolved one aborts the whole build.
            for (int i = 1; i < amount; i++) {
                stacks.add(unwrap(this.items.create(new ItemRef(key, null, 1, Map.of())), reference));
            }
            return stacks;
        }
        return split(sample, requested);
    }

    /** Splits the requested amount into clones of at most one full stack each; no amount means one full stack. */
    private static List<ItemStack> split(final ItemStack template, final OptionalInt requested) {
        final int limit = Math.max(1, template.getMaxStackSize());
        final List<ItemStack> stacks = new ArrayList<>();
        // The limit is at least 1, so a maximum of 0 still makes progress. Example: 100 requested
        // with a limit of 64 gives 64 then 36; no amount gives one stack of 64; 0 or a negative
        // amount gives an empty list.
        for (int remaining = requested.orElse(limit); remaining > 0;) {
            final int amount = Math.min(remaining, limit);
            final ItemStack stack = template.clone();
            stack.setAmount(amount);
            stacks.add(stack);
            remaining -= amount;
        }
        return stacks;
    }

    private static ItemStack unwrap(final ResolutionResult result, final ItemReference reference) {
        // An unresolved result becomes Unresolved with the service's status and diagnostic text; a
        // resolved result without a stack throws NoSuchElementException from orElseThrow.
        if (!result.isResolved()) {
            throw new ItemBuildException.Unresolved(result.status(), result.diagnosticMessage());
        }
        return result.itemStack().orElseThrow();
    }

    private CompletableFuture<SkullProfiles.Resolved> applyTokens(
            final ItemStack stack,
            final List<MetaToken> tokens,
            final List<String> warnings,
            final boolean allowUnsafe
    ) {
        // With no tokens the meta is left untouched and no skull future is returned.
        if (tokens.isEmpty()) {
            return null;
        }
        // Variants change the stack itself, so they go before the meta is read.
        for (final MetaToken token : tokens) {
            if (!token.key().equals("variant")) continue;
            // A false result from applyVariant fails the build; the lower-cased value is passed,
            // but the error shows it as typed.
            if (!this.items.applyVariant(stack, required(token).toLowerCase(Locale.ROOT))) {
                throw new ItemBuildException("unknown or unsupported item variant: " + required(token));
            }
        }
        // The meta is read once, changed by the tokens below and written back at the end; Bukkit's
        // getItemMeta returns a copy, so without the final setItemMeta every change would be lost.
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) throw new ItemBuildException(stack.getType().name().toLowerCase() + " cannot carry item metadata");
        CompletableFuture<SkullProfiles.Resolved> skull = null;
        for (final MetaToken token : tokens) {
            final String value = token.value();
            switch (token.key()) {
                case "variant" -> {
                    // applied in the pass above
                }
                case "name" -> TextTokens.name(meta, required(token), token.quoted());
                case "lore" -> TextTokens.lore(meta, required(token), token.quoted());
                case "spawner" -> {
                    if (!(meta instanceof BlockStateMeta block)
                            || !(block.getBlockState() instanceof CreatureSpawner spawner)) {
                        throw new ItemBuildException("spawner: needs a spawner item");
                    }
                    try {
                        // Case and a minecraft: prefix are both accepted: "minecraft:zombie"
                        // becomes ZOMBIE before EntityType.valueOf.
                        final EntityType type = EntityType
                                .valueOf(required(token).toUpperCase(Locale.ROOT)
                                        .replace("MINECRAFT:", ""));
                        // Types that cannot be spawned or are not alive go through the same
                        // IllegalArgumentException path as unknown names, so both give one
                        // message.
                        if (!type.isSpawnable() || !type.isAlive()) {
                            throw new IllegalArgumentException();
                        }
                        spawner.setSpawnedType(type);
                        // The changed state must be set back on the meta, or the spawner type
                        // would not reach the item.
                        block.setBlockState(spawner);
                    } catch (final IllegalArgumentException invalid) {
                        throw new ItemBuildException("unknown or unsupported spawner entity: "
                                + required(token));
                    }
                }
                case "legacy-effect" -> PotionAdapter.legacyEffect(meta, required(token), stack.getType());
                case "potion" -> PotionAdapter.basePotion(meta, required(token));
                case "effect" -> PotionAdapter.effect(meta, required(token));
                case "color" -> PotionAdapter.color(meta, required(token));
                case "unbreakable" -> {
                    // Any value, even "true", is refused; the bare token alone sets the flag.
                    if (value != null) throw new ItemBuildException("unbreakable takes no value");
                    meta.setUnbreakable(true);
                }
                case "owner" -> {
                    // Both checks must pass: skull meta and exactly player_head. With several
                    // owner tokens only the last lookup is kept.
                    if (!(meta instanceof SkullMeta) || stack.getType() != Material.PLAYER_HEAD) {
                        throw new ItemBuildException("owner: applies to player_head");
                    }
                    // The lookup may still be running; it is handed back to
                    // the caller instead of being waited on here.
                    skull = this.skulls.resolve(required(token));
                }
                default -> {
                    // Any other key is read as an enchantment, namespaced or
                    // bare, with the level as its value.
                    final Optional<Enchantment> enchantment
                            = this.enchantments.apply(token.key());
                    // The key named no enchantment, so the whole build fails with a hint listing
                    // the keywords.
                    if (enchantment.isEmpty()) {
                        throw new ItemBuildException("unknown token '" + token.key() + "'; use name, lore, "
                                + "owner, potion, effect, color, unbreakable or an enchantment such as "
                                + "sharpness:5");
                    }
                    // The token value is the level; apply refuses or clamps unless unsafe is
                    // allowed, and its notice is added once however many stacks produce it.
                    final String warning = EnchantmentAdapter
                            .apply(stack, meta, enchantment.get(), required(token), allowUnsafe);
                    if (warning != null && !warnings.contains(warning)) warnings.add(warning);
                }
            }
        }
        // Effect tokens also name the item from its effects.
        if (tokens.stream().anyMatch(t -> t.key().equals("effect"))) {
            // Runs after every token, so the name is derived from all effects added, and only when
            // at least one effect token was present.
            PotionAdapter.nameFromEffects(meta, stack.getType());
        }
        stack.setItemMeta(meta);
        return skull;
    }

    private static String required(final MetaToken token) {
        // A token written without a value fails here; keywords that take no value, such as
        // unbreakable, never call this.
        if (token.value() == null) {
            throw new ItemBuildException(token.key() + " needs a value (" + token.key() + ":...)");
        }
        return token.value();
    }

}
