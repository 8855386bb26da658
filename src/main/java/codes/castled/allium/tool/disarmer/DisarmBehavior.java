package codes.castled.allium.tool.disarmer;

import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.protection.ProtectionDecision;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves an Allium item into a {@link DisarmTool} and applies its disarm behavior to entities.
 *
 * <p>One instance serves every loaded disarm tool. Per-tool settings live in the matched
 * {@link DisarmTool} and its {@link DisarmParameters}; the disarm mechanics themselves live here.
 *
 * <p>One disarm attempt runs in this order:
 *
 * <ol>
 *   <li>hand check, legacy import, and item lookup;
 *   <li>use permission and the configured target policy;
 *   <li>radius, removable-equipment, and single-item checks;
 *   <li>charge gate — a broken or (without bypass) recharging tool is refused;
 *   <li>click guard and the protection check through the injected {@link ProtectionService};
 *   <li>re-validation of the held item, mob, and player, then the removal;
 *   <li>the state write, with the removal restored if the write is rejected;
 *   <li>drops, pickup blocking, sound, and messages.
 * </ol>
 */
public final class DisarmBehavior {

    /** The one behavior id shipped by Allium. */
    public static final String MOB_DISARMER_ID = "allium:mob_disarmer";

    /** Equipment slots a disarm can take from, main hand first. */
    static final EquipmentSlot[] DISARM_SLOTS = {
        EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    // Keys found on older Mob Disarmer items; read only to import them into the current item
    // format. Normal dispatch uses the behavior id.
    static final NamespacedKey LEGACY_ITEM_ID =
            new NamespacedKey("allium", "custom_item_id");
    static final NamespacedKey LEGACY_CHARGES =
            new NamespacedKey("allium", "mob_disarmer_charges");
    static final NamespacedKey LEGACY_RECHARGE_AT =
            new NamespacedKey("allium", "mob_disarmer_recharge_at");
    static final NamespacedKey LEGACY_BROKEN =
            new NamespacedKey("allium", "mob_disarmer_broken");
    static final NamespacedKey LEGACY_USES =
            new NamespacedKey("allium", "mob_disarmer_uses");

    /** Delivers tool messages to players. */
    @FunctionalInterface
    public interface Notifier {

        /**
         * Sends one tool message to the actor, substituting the named placeholders.
         *
         * @param player the actor
         * @param template which of the tool's own messages to send
         * @param replacements name/value pairs for {@code {key}} placeholders
         */
        void send(Player player, LangMessage template, String... replacements);
    }

    /** The result of one interaction. */
    public enum Outcome {
        /** Not a disarm tool, wrong hand, or the target is not a mob. */
        IGNORED,
        /** A disarm tool was presented but the use was refused. */
        REFUSED,
        /** The tool was usable but the target had nothing removable. */
        NOTHING_TO_REMOVE,
        /** A click was already being processed for this player. */
        GUARDED,
        /** Protection denied the interaction. */
        DENIED,
        /** State changed while protection was queried; no inventory effect was applied. */
        STALE,
        /** The tool's state write was rejected; the removed equipment was restored. */
        WRITE_FAILED,
        /** The tool removed equipment without breaking. */
        DISARMED,
        /** The tool removed equipment and became broken. */
        BROKE
    }

    private final ItemService items;
    private final ProtectionService protection;
    private final Notifier notifier;
    private final Consumer<String> diagnostics;
    private final LongSupplier clock;
    private final RandomGenerator random;
    private final PickupSuppression pickups;
    /**
     * Keys come from warnOnce and make sure each diagnostic is sent only once; the set is safe for
     * concurrent callers.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private final Map<String, DisarmTool> tools;

    /**
     * Creates the behavior over its services.
     *
     * @param items item identity and state writes
     * @param protection the protection check, queried before each removal
     * @param notifier delivers tool messages
     * @param diagnostics receives at most one warning per distinct degraded condition
     * @param clock wall-clock source in milliseconds
     * @param random probabilistic-outcome source, injectable for tests
     * @param tools every loaded disarm tool
     */
    public DisarmBehavior(
            ItemService items,
            ProtectionService protection,
            Notifier notifier,
            Consumer<String> diagnostics,
            LongSupplier clock,
            RandomGenerator random,
            Collection<DisarmTool> tools) {
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        this.pickups = new PickupSuppression(clock);
        Map<String, DisarmTool> byId = new LinkedHashMap<>();
        for (DisarmTool tool : tools) {
            // Tool ids must be unique; a duplicate id fails construction rather than letting one
            // definition quietly replace another.
            if (byId.put(tool.id(), tool) != null) {
                throw new IllegalArgumentException(
                        "two disarm tools share the identity " + tool.id());
            }
        }
        // The map is an immutable copy, so the set of tools stays fixed after construction, and
        // iteration order is not guaranteed.
        this.tools = Map.copyOf(byId);
    }

    /** The pickup-suppression registry. */
    public PickupSuppression pickups() {
        return pickups;
    }

    /**
     * The loaded tool behind a behavior id.
     *
     * @param identity a behavior id
     * @return the tool, or empty when no loaded tool declares that id
     */
    public Optional<DisarmTool> tool(String identity) {
        return Optional.ofNullable(tools.get(identity));
    }

    /** Every loaded tool. */
    public Collection<DisarmTool> tools() {
        return tools.values();
    }

    private @Nullable DisarmTool toolFor(@Nullable ItemRef ref) {
        return ref == null ? null : ref.behaviorId().map(tools::get).orElse(null);
    }

    /** Routes one tool message through the tool's own template set.*/
    private void send(Player player, DisarmTool tool, String slot, String... replacements) {
        notifier.send(player, tool.message(slot), replacements);
    }

    // ------------------------------------------------------------------------------------------
    // Entity interaction dispatch
    // ------------------------------------------------------------------------------------------

    /**
     * Applies a disarm when the player uses a disarm tool on an entity with the main hand.
     *
     * @param player the interacting player
     * @param target the interacted entity
     * @param hand the hand used
     * @param event the originating event, cancelled on a disarm and on some refusals
     * @param cause the protection-provider cause for the event, when it has one
     * @return the outcome
     */
    public Outcome handleEntityInteraction(
            Player player, Entity target, EquipmentSlot hand, Cancellable event, @Nullable Event cause) {
        if (hand != EquipmentSlot.HAND) {
            return Outcome.IGNORED;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = importLegacyIfPresent(player, inventory.getItemInMainHand());
        if (held == null) {
            return Outcome.IGNORED;
        }
        ItemRef ref = items.identify(held).orElse(null);
        DisarmTool tool = toolFor(ref);
        if (tool == null) {
            return Outcome.IGNORED;
        }
        DisarmParameters config = tool.parameters();

        // Permission before the world is read: a tool the player cannot use must not reveal
        // whether the targeted entity is excluded.
        if (!player.hasPermission(tool.usePermission())) {
            send(player, tool, "no-permission");
            return Outcome.REFUSED;
        }

        // The target policy runs before any charge is checked or spent.
        DisarmTargetPolicy.Verdict verdict =
                config.targetPolicy().evaluate(facts(target));
        switch (verdict) {
            case PLAYER -> {
                // Only the player-target refusal cancels here; excluded types and NPCs keep their
                // ordinary interaction.
                event.setCancelled(true);
                send(player, tool, "player-target");
                return Outcome.REFUSED;
            }
            case NOT_A_MOB -> {
                return Outcome.IGNORED;
            }
            case EXCLUDED_TYPE, NPC -> {
                send(player, tool, "excluded", "{target}", describe(target));
                return Outcome.REFUSED;
            }
            default -> {
                // allowed mob: continue below
            }
        }
        Mob mob = (Mob) target;

        // The radius check sits after the type policy, so an excluded target never reveals whether
        // it is nearby, and before any charge, removal, or protection check.
        if (config.radius() > 0.0 && !withinRadius(player, mob, config.radius())) {
            send(player, tool, "too-far");
            return Outcome.REFUSED;
        }

        // No message is sent and the event is not cancelled, so the normal interaction with an
        // unequipped mob goes ahead.
        if (!hasRemovable(mob)) {
            return Outcome.NOTHING_TO_REMOVE;
        }
        // Stacked tools are refused because the state write would otherwise be shared by every
        // item in the stack.
        if (held.getAmount() != 1) {
            event.setCancelled(true);
            send(player, tool, "single-item");
            return Outcome.REFUSED;
        }

        long now = clock.getAsLong();
        int max = config.rules().maxCharges();
        // Stored state is first settled against the current time, so recharges that have come due
        // count before availability is judged. A stack with no state data is read against max.
        DisarmerCharges stored = DisarmerCharges.fromState(ref.stateData(), max);
        DisarmerCharges charges = stored.settle(now, max);
        boolean bypass = player.hasPermission(tool.bypassPermission());
        // A broken tool, or a recharging one without bypass, is refused before the click guard,
        // the protection check, or any removal.
        DisarmerCharges.Availability availability = charges.availability(now);
        if (availability.kind() == DisarmerCharges.Availability.Kind.BROKEN) {
            event.setCancelled(true);
            send(player, tool, "broken");
            return Outcome.REFUSED;
        }
        if (!bypass && availability.kind() == DisarmerCharges.Availability.Kind.RECHARGING) {
            event.setCancelled(true);
            send(
                    player,
                    tool,
                    "recharging",
                    "{time}",
                    formatDuration(availability.remainingMillis()));
            return Outcome.REFUSED;
        }
        // The guard is acquired only once the tool is known to be usable. Refusals above never
        // hold it, so they cannot turn a later click into GUARDED.
        if (!tool.clickGuard().tryAcquire(player.getUniqueId())) {
            event.setCancelled(true);
            return Outcome.GUARDED;
        }

        // The fingerprint is taken before protection is asked, because the protection check is
        // exactly the window where the held item can change.
        ToolFingerprint before = fingerprint(inventory, held, ref);
        ProtectionDecision decision = protection.checkEntityInteraction(player, mob, tool.id(), cause);
        if (!decision.allowed()) {
            if (decision.message() != null && !decision.message().isBlank()) {
                send(player, tool, "protected-reason", "{reason}", decision.message());
            } else {
                send(player, tool, "protected");
            }
            // A denial does not cancel the event; the protection provider decides the event's fate
            // itself.
            return Outcome.DENIED;
        }

        // Re-read the held item after the protection query. A changed slot, identity, instance, or
        // signature, or a mob or player that is gone, aborts without taking or spending anything.
        ItemStack liveTool = inventory.getItemInMainHand();
        ItemRef liveRef = items.identify(liveTool).orElse(null);
        // Fingerprint equality covers the held slot index, the identified ref, the instance uuid
        // and the signature. Two separate items with the same ref still differ by uuid, so the
        // check catches a swap between them.
        if (liveRef == null
                || !before.equals(fingerprint(inventory, liveTool, liveRef))
                || !mob.isValid()
                || mob.isDead()
                || !player.isOnline()
                || player.isDead()) {
            return Outcome.STALE;
        }

        boolean broke = false;
        DisarmerCharges next;
        if (bypass) {
            // A bypass use skips the recharging refusal, but it still records a new state. That
            // state goes through the same write-or-restore path below.
            next = charges.recordBypassUse();
        } else {
            // The random draw decides breakage inside consume. Bypass users never draw, so a
            // bypass use can never return BROKE.
            DisarmerCharges.Consumption consumption =
                    charges.consume(now, config.rules(), random.nextDouble());
            next = consumption.next();
            broke = consumption.broke();
        }
        List<Removed> removed = takeEquipment(mob);
        if (removed.isEmpty()) {
            // Equipment is taken only after the new charge state has been computed, and before
            // that state is written. A slot can still empty between the hasRemovable check and
            // this point, so an empty result returns here. Nothing has been written at that
            // moment, so the tool keeps its charge.
            return Outcome.NOTHING_TO_REMOVE;
        }
        // Take first, then write the new state; a rejected write restores the mob, and the tool
        // is put back in the hand only after the write is accepted.
        if (!items.updateState(liveTool, next.toState())) {
            restore(mob, removed);
            warnOnce(
                    "state-write:" + tool.id(),
                    tool.name()
                            + " state write was rejected for "
                            + player.getName()
                            + "; equipment was restored and nothing was spent.");
            send(player, tool, "update-failed");
            return Outcome.WRITE_FAILED;
        }
        // The hand is rewritten only after the write is accepted. If the write is rejected, the
        // slot keeps the stack exactly as the player holds it.
        inventory.setItemInMainHand(liveTool);
        syncAppearance(inventory, liveTool, liveRef.appearance(), next, tool);

        // Drops appear half a block above the mob's feet. A piece marked guaranteed, such as a
        // villager item or a carried block, can still be filtered out by the drop rule.
        Location dropAt = mob.getLocation().add(0.0, 0.5, 0.0);
        int dropped = 0;
        for (Removed piece : removed) {
            if (config.dropRule().drops(piece.dropChance(), piece.guaranteed(), random.nextFloat())) {
                mob.getWorld().dropItemNaturally(dropAt, piece.stack());
                dropped++;
            }
        }
        // Pickup blocking stops the mob from taking the dropped items straight back. A value of
        // zero or less disables it.
        if (config.pickupBlockMillis() > 0L) {
            pickups.block(mob, config.pickupBlockMillis());
        }
        playSound(mob, tool.disarmSound());

        // The disarm replaces the normal entity interaction.
        event.setCancelled(true);

        String name = describe(mob);
        if (bypass) {
            send(player, tool, "disarmed-bypass",
                    "{target}", name, "{removed}", Integer.toString(removed.size()),
                    "{dropped}", Integer.toString(dropped));
        } else {
            send(player, tool, "disarmed",
                    "{target}", name, "{removed}", Integer.toString(removed.size()),
                    "{dropped}", Integer.toString(dropped),
                    "{charges}", Integer.toString(next.charges()),
                    "{max}", Integer.toString(max));
            if (broke) {
                send(player, tool, "broke");
            } else if (next.charges() == 0) {
                send(player, tool, "last-charge", "{time}",
                        formatDuration(config.rules().rechargeMillis()));
            }
        }
        return broke ? Outcome.BROKE : Outcome.DISARMED;
    }

    // ------------------------------------------------------------------------------------------
    // Air interactions: status and early settlement only
    // ------------------------------------------------------------------------------------------

    /**
     * Settles recharge and reports status for a held disarm tool without selecting a target. Air
     * use never spends a charge, removes equipment, or creates a drop.
     *
     * @param player the acting player
     * @param hand the hand used
     */
    public void handleAirUse(Player player, EquipmentSlot hand) {
        if (hand != EquipmentSlot.HAND) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = importLegacyIfPresent(player, inventory.getItemInMainHand());
        if (held == null) {
            return;
        }
        ItemRef ref = items.identify(held).orElse(null);
        DisarmTool tool = toolFor(ref);
        if (tool == null || held.getAmount() != 1) {
            return;
        }
        long now = clock.getAsLong();
        int max = tool.parameters().rules().maxCharges();
        DisarmerCharges stored = DisarmerCharges.fromState(ref.stateData(), max);
        DisarmerCharges charges = stored.settle(now, max);
        // Settled state is written only when it differs from what is stored. If the write fails,
        // the appearance stays as it was, but the status below still reports the settled values.
        if (!charges.equals(stored) && items.updateState(held, charges.toState())) {
            inventory.setItemInMainHand(held);
            syncAppearance(inventory, held, ref.appearance(), charges, tool);
        }
        // The tool decides whether this player gets a status message now.
        if (!tool.admitStatus(player.getUniqueId(), now)) {
            return;
        }
        DisarmerCharges.Availability availability = charges.availability(now);
        if (availability.kind() == DisarmerCharges.Availability.Kind.BROKEN) {
            send(player, tool, "broken");
        } else if (player.hasPermission(tool.bypassPermission())) {
            send(player, tool, "status-bypass");
        } else if (availability.kind() == DisarmerCharges.Availability.Kind.RECHARGING) {
            send(player, tool, "recharging", "{time}", formatDuration(availability.remainingMillis()));
        } else {
            send(player, tool, "status", "{charges}", Integer.toString(charges.charges()),
                    "{max}", Integer.toString(max));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Item-state/model synchronization
    // ------------------------------------------------------------------------------------------

    /**
     * Settles recharge on one item and makes its model selection current.
     *
     * @param stack the stack to synchronize
     * @return the replacement when state or visuals changed
     */
    public Optional<ItemStack> refreshVisual(@Nullable ItemStack stack) {
        if (isEmpty(stack) || stack.getAmount() != 1) {
            return Optional.empty();
        }
        ItemRef ref = items.identify(stack).orElse(null);
        DisarmTool tool = toolFor(ref);
        if (tool == null) {
            return Optional.empty();
        }
        DisarmParameters config = tool.parameters();
        int max = config.rules().maxCharges();
        DisarmerCharges stored = DisarmerCharges.fromState(ref.stateData(), max);
        DisarmerCharges settled = stored.settle(clock.getAsLong(), max);
        boolean changed;
        // If settlement changed the state, the state write also refreshes the model; otherwise
        // only the model selection is refreshed. A failed write returns empty so the caller leaves
        // the slot as it is.
        if (!settled.equals(stored)) {
            changed = items.updateState(stack, settled.toState());
            if (!changed) {
                return Optional.empty();
            }
        } else {
            changed = items.refreshModelSelection(stack);
        }
        ItemStack result = stack;
        Optional<ProviderKey> variant = config.variantFor(ref.appearance(), settled);
        // Because the variant is worked out from the settled charges, an item refreshed in storage
        // shows its current charge state.
        if (variant.isPresent() && !variant.get().equals(ref.appearance())) {
            ResolutionResult swapped = items.swapOrRefreshAppearance(stack, variant.get());
            if (swapped.isResolved()) {
                result = swapped.itemStack().orElseThrow();
                changed = true;
            } else {
                warnOnce(
                        "variant:" + variant.get(),
                        tool.name() + " charge variant " + variant.get()
                                + " is unavailable; keeping " + ref.appearance()
                                + " (" + swapped.diagnosticMessage() + ")");
            }
        }
        return changed ? Optional.of(result) : Optional.empty();
    }

    /**
     * Applies {@link #refreshVisual(ItemStack)} to one exact player slot and reports whether the
     * slot was rewritten.
     *
     * @param player the player whose inventory is refreshed
     * @param slot a raw player-inventory slot
     * @return whether the slot changed
     */
    public boolean refreshSlot(Player player, int slot) {
        PlayerInventory inventory = player.getInventory();
        Optional<ItemStack> refreshed = refreshVisual(inventory.getItem(slot));
        refreshed.ifPresent(stack -> inventory.setItem(slot, stack));
        return refreshed.isPresent();
    }

    /**
     * Applies {@link #refreshVisual(ItemStack)} across a player's complete inventory.
     *
     * @param player the player to synchronize
     * @return the number of changed stacks
     */
    public int refreshInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        int changed = 0;
        for (int slot = 0; slot < contents.length; slot++) {
            Optional<ItemStack> refreshed = refreshVisual(contents[slot]);
            if (refreshed.isPresent()) {
                inventory.setItem(slot, refreshed.get());
                changed++;
            }
        }
        return changed;
    }

    /** Forgets one player in every tool's per-player tracking. */
    public void forget(UUID playerId) {
        tools.values().forEach(tool -> tool.forget(playerId));
    }

    // ------------------------------------------------------------------------------------------
    // Legacy migration
    // ------------------------------------------------------------------------------------------

    /**
     * Converts a legacy Mob Disarmer in the main hand into the current item format, carrying over
     * its charges, recharge time, broken flag, and uses. Items that already have a behavior id, or
     * carry no legacy id, are returned unchanged.
     *
     * @param stack the presented stack
     * @param player the player whose hand is presented
     * @return the original stack, the converted replacement, or {@code null} when the stack is
     *     empty or a legacy item could not be converted
     */
    @Nullable
    ItemStack importLegacyIfPresent(Player player, @Nullable ItemStack stack) {
        // Null and air hands return null, so callers treat an empty hand the same way as a failed
        // import.
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta == null ? null : meta.getPersistentDataContainer();
        // An item that already has a behavior id is never imported again, even if legacy keys
        // remain on it. That makes the import idempotent.
        if (pdc == null
                || pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)
                || !LegacyDisarmerImport.isLegacyVariant(read(pdc, LEGACY_ITEM_ID, PersistentDataType.STRING))) {
            return stack;
        }
        // An import targets the one shipped definition; when it is not loaded, the legacy item is
        // left untouched with a diagnostic instead.
        DisarmTool target = tools.get(MOB_DISARMER_ID);
        if (target == null) {
            warnOnce(
                    "legacy:unloaded",
                    "Legacy Mob Disarmer held by " + player.getName()
                            + " was left unchanged: the " + MOB_DISARMER_ID
                            + " definition (tools/mob_disarmer.yml) is not loaded.");
            // Null here makes the caller ignore the click, leaving the legacy item in the hand
            // unconverted.
            return null;
        }
        DisarmParameters config = target.parameters();
        DisarmerCharges imported = LegacyDisarmerImport.importCharges(
                read(pdc, LEGACY_CHARGES, PersistentDataType.INTEGER),
                read(pdc, LEGACY_RECHARGE_AT, PersistentDataType.LONG),
                Boolean.TRUE.equals(read(pdc, LEGACY_BROKEN, PersistentDataType.BOOLEAN)),
                read(pdc, LEGACY_USES, PersistentDataType.LONG),
                config.rules().maxCharges());
        // Keep the item's existing non-vanilla appearance (or its charge variant); otherwise use
        // the definition's appearance.
        ProviderKey nativeAppearance = items.identify(stack).map(ItemRef::appearance).orElse(null);
        ProviderKey appearance = target.definition().appearance();
        // A vanilla appearance is replaced by the definition's own appearance, while a custom one
        // is kept or moved to its charge variant.
        if (nativeAppearance != null && !nativeAppearance.isVanilla()) {
            appearance = config.variantFor(nativeAppearance, imported).orElse(nativeAppearance);
        }
        ItemRef migrated = new ItemRef(
                appearance, MOB_DISARMER_ID, 1, imported.toState());
        ResolutionResult created = items.create(migrated);
        // The item is created before the amount is checked, so a stacked legacy item is refused
        // only after creation; the created stack is discarded.
        if (!created.isResolved() || stack.getAmount() != 1) {
            warnOnce(
                    "legacy:" + appearance,
                    "Legacy Mob Disarmer held by " + player.getName()
                            + " was left unchanged: "
                            + (stack.getAmount() != 1
                                    ? "stacked legacy tools are not split"
                                    : created.diagnosticMessage()));
            return null;
        }
        ItemStack converted = created.itemStack().orElseThrow();
        player.getInventory().setItemInMainHand(converted);
        diagnostics.accept("Imported legacy Mob Disarmer for " + player.getName()
                + " as " + appearance + " with " + imported.charges() + " charge(s)"
                + (imported.broken() ? " (broken)" : "")
                + (imported.rechargeAt() > 0L ? ", recharging until " + imported.rechargeAt() : "")
                + ".");
        // The hand is re-read after setItemInMainHand, so the caller works with the stack the
        // inventory actually holds.
        return player.getInventory().getItemInMainHand();
    }

    /** Swaps the held item to the appearance variant matching its charge state. */
    private void syncAppearance(
            PlayerInventory inventory,
            ItemStack stack,
            ProviderKey current,
            DisarmerCharges state,
            DisarmTool tool) {
        Optional<ProviderKey> variant = tool.parameters().variantFor(current, state);
        if (variant.isEmpty() || variant.get().equals(current)) {
            return;
        }
        ResolutionResult swapped = items.swapOrRefreshAppearance(stack, variant.get());
        if (swapped.isResolved()) {
            inventory.setItemInMainHand(swapped.itemStack().orElseThrow());
        } else {
            warnOnce(
                    "variant:" + variant.get(),
                    tool.name() + " charge variant " + variant.get()
                            + " is unavailable; keeping " + current
                            + " (" + swapped.diagnosticMessage() + ")");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Target mechanics
    // ------------------------------------------------------------------------------------------

    private static DisarmTargetPolicy.TargetFacts facts(Entity target) {
        return new DisarmTargetPolicy.TargetFacts(
                entityTypeKey(target),
                target instanceof Player,
                target instanceof Mob,
                target.hasMetadata("NPC"));
    }

    private static String entityTypeKey(Entity target) {
        // The namespaced type key; a lowercase minecraft: key when the lookup throws.
        try {
            // getKey can throw for some entity types. In that case a key is built from the enum
            // name, for example ZOMBIE becomes minecraft:zombie.
            return target.getType().getKey().toString();
        } catch (RuntimeException e) {
            return "minecraft:" + target.getType().name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Within-radius test: worlds must match, the comparison uses squared distance, and a
     * null-world location never matches.
     */
    private static boolean withinRadius(Player player, Entity target, double radius) {
        Location from = player.getLocation();
        Location to = target.getLocation();
        // Comparing squared values avoids a square root. For example, a radius of 4.0 accepts a
        // squared distance of up to 16.0.
        return from.getWorld() != null
                && from.getWorld().equals(to.getWorld())
                && from.distanceSquared(to) <= radius * radius;
    }

    /** {@code true} when any mechanic here can remove something: equipment or an Enderman block.*/
    private static boolean hasRemovable(Mob mob) {
        EntityEquipment equipment = mob.getEquipment();
        if (equipment != null) {
            for (EquipmentSlot slot : DISARM_SLOTS) {
                if (!isEmpty(slotItem(equipment, slot))) {
                    return true;
                }
            }
        }
        // An enderman carrying air or a block that has no item form counts as having nothing
        // removable.
        return carriedBlockItem(mob) != null;
    }

    /**
     * Removes every disarmable piece: equipment slots first, then an Enderman's carried block.
     * Each cleared slot's drop chance is set to zero on the mob and carried with the removed piece.
     * Items taken from a {@link Villager} and carried blocks are marked as guaranteed drops.
     */
    private static List<Removed> takeEquipment(Mob mob) {
        List<Removed> removed = new ArrayList<>();
        // Guaranteed applies to every piece taken from a villager, whatever drop chance its slot
        // has.
        boolean guaranteed = mob instanceof Villager;
        EntityEquipment equipment = mob.getEquipment();
        if (equipment != null) {
            for (EquipmentSlot slot : DISARM_SLOTS) {
                ItemStack piece = slotItem(equipment, slot);
                if (isEmpty(piece)) {
                    continue;
                }
                // The drop chance is read before the slot is cleared, so restore and the drop rule
                // both see the mob's original value.
                float chance = dropChance(equipment, slot);
                ItemStack taken = piece.clone();
                equipment.setItem(slot, null);
                // Read back rather than assume: a slot that did not clear is not counted.
                if (isEmpty(slotItem(equipment, slot))) {
                    // The mob's own chance is set to zero so that, should the mob die later, it
                    // cannot drop a copy of an item it no longer wears.
                    setDropChance(equipment, slot, 0.0F);
                    removed.add(new Removed(slot, taken, chance, guaranteed, null));
                }
            }
        }
        if (mob instanceof Enderman enderman) {
            Material material = carriedBlockItem(mob);
            if (material != null) {
                BlockData original = enderman.getCarriedBlock();
                enderman.setCarriedBlock(null);
                if (enderman.getCarriedBlock() == null) {
                    // A carried block is turned into a one-item stack of its material with chance
                    // 1.0. The original block data is kept so restore can put back its exact
                    // state.
                    removed.add(new Removed(null, new ItemStack(material), 1.0F, true, original));
                }
            }
        }
        return removed;
    }

    /** Restores removed equipment when the state write is rejected. */
    private static void restore(Mob mob, List<Removed> removed) {
        EntityEquipment equipment = mob.getEquipment();
        for (Removed piece : removed) {
            // Equipment pieces and carried blocks are told apart by which field is set. A piece
            // that has neither is skipped.
            if (piece.slot() != null && equipment != null) {
                equipment.setItem(piece.slot(), piece.stack());
                setDropChance(equipment, piece.slot(), piece.dropChance());
            } else if (piece.carriedBlock() != null && mob instanceof Enderman enderman) {
                enderman.setCarriedBlock(piece.carriedBlock());
            }
        }
    }

    private static @Nullable Material carriedBlockItem(Mob mob) {
        if (mob instanceof Enderman enderman) {
            BlockData carried = enderman.getCarriedBlock();
            if (carried == null) {
                return null;
            }
            Material material = carried.getMaterial();
            return (material.isAir() || !material.isItem()) ? null : material;
        }
        return null;
    }

    /** Reads one slot; a slot the entity does not support reads as empty. */
    private static @Nullable ItemStack slotItem(EntityEquipment equipment, EquipmentSlot slot) {
        try {
            return equipment.getItem(slot);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return null;
        }
    }

    private static float dropChance(EntityEquipment equipment, EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> equipment.getItemInMainHandDropChance();
            case OFF_HAND -> equipment.getItemInOffHandDropChance();
            case HEAD -> equipment.getHelmetDropChance();
            case CHEST -> equipment.getChestplateDropChance();
            case LEGS -> equipment.getLeggingsDropChance();
            case FEET -> equipment.getBootsDropChance();
            default -> 0.0F;
        };
    }

    private static void setDropChance(EntityEquipment equipment, EquipmentSlot slot, float chance) {
        switch (slot) {
            case HAND -> equipment.setItemInMainHandDropChance(chance);
            case OFF_HAND -> equipment.setItemInOffHandDropChance(chance);
            case HEAD -> equipment.setHelmetDropChance(chance);
            case CHEST -> equipment.setChestplateDropChance(chance);
            case LEGS -> equipment.setLeggingsDropChance(chance);
            case FEET -> equipment.setBootsDropChance(chance);
            default -> {
                // no drop chance for other slots
            }
        }
    }

    private static boolean isEmpty(@Nullable ItemStack stack) {
        // A stack counts as empty when it is null, any air type, or has a zero or negative amount.
        return stack == null || stack.getType() == Material.AIR
                || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    private ToolFingerprint fingerprint(
            PlayerInventory inventory, ItemStack tool, ItemRef ref) {
        ItemMeta meta = tool.getItemMeta();
        PersistentDataContainer pdc = meta == null ? null : meta.getPersistentDataContainer();
        return new ToolFingerprint(
                inventory.getHeldItemSlot(),
                ref,
                pdc == null ? null : pdc.get(ItemService.KEY_INSTANCE_UUID, PersistentDataType.STRING),
                pdc == null ? null : pdc.get(ItemService.KEY_SIGNATURE, PersistentDataType.STRING));
    }

    // ------------------------------------------------------------------------------------------
    // Feedback
    // ------------------------------------------------------------------------------------------

    /** Plays a tool sound at the entity, warning once when the sound cannot play. */
    private void playSound(Entity at, ToolSound sound) {
        if (sound.isNone() || at.getWorld() == null) {
            return;
        }
        try {
            at.getWorld().playSound(at.getLocation(), sound.sound(), sound.volume(), sound.pitch());
        } catch (RuntimeException e) {
            warnOnce(
                    "sound:" + sound.sound(),
                    "Tool sound '" + sound.sound() + "' could not play: " + e.getMessage());
        }
    }

    private void warnOnce(String key, String message) {
        // Keys are kept for the life of this instance, so each degraded condition is reported only
        // once until the next reload.
        if (warned.add(key)) {
            diagnostics.accept(message);
        }
    }

    private static @Nullable <T> T read(
            PersistentDataContainer pdc, NamespacedKey key, PersistentDataType<?, T> type) {
        try {
            return pdc.get(key, type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The mob's custom name when set, otherwise its formatted type name.*/
    static String describe(Entity target) {
        String custom = target.getCustomName();
        if (custom != null && !custom.isBlank()) {
            return custom;
        }
        String type = UtilitySupport.titleCase(target.getType().name());
        // If titleCase yields an empty string, the fallback label "Mob" is used.
        return type.isEmpty() ? "Mob" : type;
    }

    /**
     * Whole seconds, rounded up; from one minute on, minutes and seconds, with a zero second part
     * omitted.
     */
    static String formatDuration(long millis) {
        // Durations round up to the next whole second; negative inputs clamp to 0s. For example, 1
        // ms gives 1s, 60000 gives 1m, and 61500 gives 1m 2s.
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        if (seconds < 60L) {
            return seconds + "s";
        }
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        return remainder == 0L ? minutes + "m" : minutes + "m " + remainder + "s";
    }

    /** One removed piece, where it came from, and the drop chance it carries. */
    private record Removed(
            @Nullable EquipmentSlot slot,
            ItemStack stack,
            float dropChance,
            boolean guaranteed,
            @Nullable BlockData carriedBlock) {}

    /**
     * Taken before and after the protection query; any field that differs means the held tool is
     * no longer the one that was checked.
     */
    private record ToolFingerprint(
            int heldSlot,
            ItemRef ref,
            @Nullable String instanceUuid,
            @Nullable String signature) {}
}
