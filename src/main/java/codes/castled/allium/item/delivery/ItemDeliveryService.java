package codes.castled.allium.item.delivery;

import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.library.SkullProfiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginManager;

/**
 * Straight-line, policy-driven delivery of a prepared request: join skull profiles, run
 * {@link ItemGiveEvent} exactly once, then place items per {@link OverflowPolicy}. Failure modes
 * are reported as a typed {@link DeliveryOutcome}. {@link #deliver} schedules the placement onto
 * the server thread; the mail methods must be called on it.
 */
public final class ItemDeliveryService {
    private final Executor serverThread;
    private final BooleanSupplier onServerThread;
    private final Function<UUID, Player> players;
    private final PluginManager events;
    private final Supplier<SkullFallback> skullFallback;

    /**
     * Untextured skull fallback (never refuses). Callers with config should use the five-arg constructor.
     */
    public ItemDeliveryService(Executor serverThread, BooleanSupplier onServerThread,
                               Function<UUID, Player> players, PluginManager events) {
        this(serverThread, onServerThread, players, events, () -> SkullFallback.UNTEXTURED);
    }

    /**
     * @param serverThread   executor for event/delivery work after skull joins
     * @param onServerThread true when already ticking on the server thread
     * @param players        resolves online targets by UUID
     * @param events         fires {@link ItemGiveEvent}
     * @param skullFallback  supplies the fallback mode at delivery time
     */
    public ItemDeliveryService(Executor serverThread, BooleanSupplier onServerThread,
                               Function<UUID, Player> players, PluginManager events,
                               Supplier<SkullFallback> skullFallback) {
        this.serverThread = Objects.requireNonNull(serverThread, "serverThread");
        this.onServerThread = Objects.requireNonNull(onServerThread, "onServerThread");
        this.players = Objects.requireNonNull(players, "players");
        this.events = Objects.requireNonNull(events, "events");
        this.skullFallback = Objects.requireNonNull(skullFallback, "skullFallback");
    }

    /**
     * Join skull profiles, hop to the server thread, fire {@link ItemGiveEvent} once, then place.
     *
     * @param source   actor for attribution in the event
     * @param target   recipient (must be online at join completion)
     * @param prepared items and warnings from {@link ItemLibrary}
     * @param equip    equip armor pieces into empty armor slots
     * @param policy   full-inventory handling
     * @return a delivery outcome
     */
    public CompletableFuture<DeliveryOutcome> deliver(CommandSender source, Player target,
                                                      ItemLibrary.Prepared prepared, boolean equip, OverflowPolicy policy) {
        UUID targetId = target.getUniqueId();
        List<CompletableFuture<SkullProfiles.Resolved>> pending = new ArrayList<>();
        for (ItemLibrary.PreparedItem item : prepared.items()) if (item.skull() != null) pending.add(item.skull());
        // The synchronous path runs only with no skull futures and when already on the server
        // thread; otherwise placement always hops through the executor.
        if (pending.isEmpty() && onServerThread.getAsBoolean())
            return CompletableFuture.completedFuture(finish(source, targetId, prepared, equip, policy));
        return CompletableFuture
                .allOf(pending.toArray(CompletableFuture[]::new))
                .thenApplyAsync(ignored -> finish(source, targetId, prepared, equip, policy), serverThread);
    }

    /**
     * Immutable before/after planning snapshot. It changes nothing in the recipient inventory; the
     * caller handles {@code remaining()}.
     *
     * @param before        storage snapshot at plan time
     * @param after         planned storage snapshot
     * @param remaining     leftover stacks not placed
     * @param delivered     per-template placed counts
     */
    public record MailPlan(ItemStack[] before, ItemStack[] after, List<ItemStack> remaining,
                           List<Integer> delivered) {
        public MailPlan {
            // Both snapshots are cloned in and out, so neither callers nor the inventory can
            // change a stored plan.
            before = copy(before);
            after = copy(after);
            remaining = remaining.stream().map(ItemStack::clone).toList();
            delivered = List.copyOf(delivered);
        }

        /**
         * @return defensive clones of the pre-plan storage snapshot
         */
        public ItemStack[] before() {
            return copy(before);
        }

        /**
         * @return defensive clones of the post-plan storage snapshot
         */
        public ItemStack[] after() {
            return copy(after);
        }

        /**
         * @return defensive clones of units that did not fit
         */
        public List<ItemStack> remaining() { return remaining.stream().map(ItemStack::clone).toList(); }

        /**
         * @return total units placed across all templates
         */
        public int given() { return delivered.stream().mapToInt(Integer::intValue).sum(); }
    }

    /**
     * Fires the cancellable `ItemGiveEvent` with clones of the items, then plans a fit over the
     * storage contents: similar stacks first, then empty slots in index order.
     *
     * @param source   actor for the event
     * @param target   recipient whose storage is snapshot-checked
     * @param items    item templates to event and plan
     * @return an applicable plan, or {@code null} when an observer cancels or changes inventory state
     */
    public MailPlan planMail(CommandSender source, Player target, List<ItemStack> items) {
        if (!onServerThread.getAsBoolean()) throw new IllegalStateException("mail delivery requires the server thread");
        // The snapshot is cloned before the event so listener changes to live stacks can be
        // detected by comparison.
        ItemStack[] before = copy(target.getInventory().getStorageContents());
        List<ItemStack> inserts = items.stream().map(ItemStack::clone).toList();
        ItemGiveEvent event = new ItemGiveEvent(source, target, inserts, false);
        events.callEvent(event);
        // Any listener change to storage voids the plan, because the fit would be computed against
        // stale contents.
        if (event.isCancelled() || !java.util.Arrays.equals(before, target.getInventory().getStorageContents()))
            return null;
        ItemStack[] after = copy(before);
        List<ItemStack> remaining = new ArrayList<>();
        List<Integer> delivered = new ArrayList<>();
        for (ItemStack input : inserts) {
            int left = input.getAmount();
            // The cap is the smaller of the item and inventory stack limits, and never below 1.
            int cap = Math.max(1, Math.min(input.getMaxStackSize(), target.getInventory().getMaxStackSize()));
            for (int i = 0; i < after.length && left > 0; i++)
                if (!isEmpty(after[i]) && after[i].isSimilar(input)) {
                    // Example: cap 64 and a slot holding 60 accepts 4 units; an over-cap slot
                    // accepts 0 instead of going negative.
                    int moved = Math.min(left, Math.max(0, cap - after[i].getAmount()));
                    after[i].setAmount(after[i].getAmount() + moved);
                    left -= moved;
                }
            for (int i = 0; i < after.length && left > 0; i++)
                if (isEmpty(after[i])) {
                    int moved = Math.min(left, cap);
                    // Each placed copy is cloned from the input, so the plan never shares stack
                    // objects with the templates.
                    after[i] = input.clone();
                    after[i].setAmount(moved);
                    left -= moved;
                }
            delivered.add(input.getAmount() - left);
            if (left > 0) {
                ItemStack rest = input.clone();
                rest.setAmount(left);
                remaining.add(rest);
            }
        }
        return new MailPlan(before, after, remaining, delivered);
    }

    /**
     * Last-instant compare-and-set. A logout or any change to the storage contents since planning
     * refuses the whole plan.
     *
     * @param target recipient; must be online at apply time
     * @param plan   snapshot produced by {@link #planMail}
     * @return true when the plan was applied
     */
    public boolean applyMail(Player target, MailPlan plan) {
        if (!onServerThread.getAsBoolean()) throw new IllegalStateException("mail delivery requires the server thread");
        // Comparison is by stack equality against the plan's before snapshot; this compare-and-set
        // means any change since planning refuses the whole plan.
        if (!target.isOnline() || !java.util.Arrays.equals(plan.before(), target.getInventory().getStorageContents()))
            return false;
        // The whole storage array is replaced in one call, so a plan is applied completely or not
        // at all.
        target.getInventory().setStorageContents(plan.after());
        return true;
    }

    /**
     * Deep-clones an item array (null-safe).
     *
     * @param items source array
     * @return a cloned array of the same length
     */
    private static ItemStack[] copy(ItemStack[] items) {
        return Arrays.stream(items).map(s -> s == null ? null : s.clone()).toArray(ItemStack[]::new);
    }

    /**
     * Server-thread placement. Re-resolves the target, fires {@link ItemGiveEvent} once, simulates
     * fit before committing, and reports every stack never accepted.
     *
     * @param source    actor for the event
     * @param targetId  recipient UUID (resolved again here)
     * @param prepared  library output
     * @param equip     equip intent
     * @param policy    full-inventory behavior
     * @return terminal outcome including warnings from the library step
     */
    DeliveryOutcome finish(CommandSender source, UUID targetId, ItemLibrary.Prepared prepared, boolean equip,
                           OverflowPolicy policy) {
        List<String> warnings = new ArrayList<>(prepared.warnings());
        int requested = prepared.requested();
        // The player is looked up again by UUID because the target could have logged out while
        // skulls resolved.
        Player target = players.apply(targetId);
        if (target == null || !target.isOnline())
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.TARGET_OFFLINE, requested, warnings);

        List<ItemStack> stacks = new ArrayList<>();
        boolean degraded = false;
        for (ItemLibrary.PreparedItem item : prepared.items()) {
            ItemStack stack = item.stack();
            if (item.skull() != null) {
                // On this path every skull future is already complete, so `join` does not block
                // the server thread.
                SkullProfiles.Resolved resolved = item.skull().join();
                degraded |= resolved.degraded();
                if (stack.getItemMeta() instanceof SkullMeta skull) {
                    skull.setOwnerProfile(resolved.profile());
                    stack.setItemMeta(skull);
                }
                // Equal warnings from several skulls are added only once.
                if (resolved.warning() != null && !warnings.contains(resolved.warning()))
                    warnings.add(resolved.warning());
            }
            stacks.add(stack);
        }
        // The fallback is read at delivery time, so a config change between request and placement
        // takes effect.
        if (degraded && skullFallback.get() == SkullFallback.REFUSE)
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.REFUSED_UNRESOLVED, requested, warnings);
        ItemGiveEvent event = new ItemGiveEvent(source, target, stacks, equip);
        events.callEvent(event);
        if (event.isCancelled())
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.CANCELLED_BY_EVENT, requested, warnings);

        PlayerInventory inventory = target.getInventory();
        List<ItemStack> toEquip = new ArrayList<>();
        List<ItemStack> toInsert = new ArrayList<>();
        List<EquipmentSlot> claimed = new ArrayList<>();
        for (ItemStack stack : stacks) {
            EquipmentSlot slot = equip ? armorSlot(stack.getType()) : null;
            // Only a single item equips, and each armor slot is claimed once; a second helmet goes
            // to storage.
            if (slot != null && !claimed.contains(slot) && isEmpty(inventory.getItem(slot)) && stack.getAmount() == 1) {
                claimed.add(slot);
                toEquip.add(stack);
            } else toInsert.add(stack);
        }
        // The fit is simulated before anything is placed, so a REFUSE decision leaves the
        // inventory untouched even for items that would equip.
        InventoryFit.Plan plan = plan(inventory.getStorageContents(), toInsert);
        OverflowPolicy.Decision decision = policy.decide(plan);
        if (decision == OverflowPolicy.Decision.REFUSE)
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.REFUSED_FULL, requested, warnings);

        int given = 0;
        for (int i = 0; i < toEquip.size(); i++) {
            // `claimed` and `toEquip` are added in step, so index i pairs each item with its slot.
            inventory.setItem(claimed.get(i), toEquip.get(i));
            given += toEquip.get(i).getAmount();
        }
        int leftover = 0;
        int dropped = 0;
        if (!toInsert.isEmpty()) {
            // `addItem` may place differently from the plan; the counts reported come from its
            // actual remainder.
            Map<Integer, ItemStack> rest = inventory.addItem(toInsert.toArray(ItemStack[]::new));
            int notPlaced = rest.values().stream().mapToInt(ItemStack::getAmount).sum();
            given += toInsert.stream().mapToInt(ItemStack::getAmount).sum() - notPlaced;
            if (decision == OverflowPolicy.Decision.INSERT_THEN_DROP
                    || (decision == OverflowPolicy.Decision.INSERT && notPlaced > 0 && policy == OverflowPolicy.DROP)) {
                Location at = target.getLocation();
                for (ItemStack stack : rest.values()) {
                    target.getWorld().dropItemNaturally(at, stack);
                    dropped += stack.getAmount();
                }
            } else leftover = notPlaced;
        }
        // PARTIAL wins over DEGRADED, so a degraded skull is not reported when units are also left
        // over.
        DeliveryOutcome.Status status = leftover > 0 ? DeliveryOutcome.Status.PARTIAL
                : degraded ? DeliveryOutcome.Status.DEGRADED : DeliveryOutcome.Status.DELIVERED;
        return new DeliveryOutcome(status, requested, given, dropped, leftover, warnings);
    }

    /**
     * Live-player wrapper: real similarity/caps + first-empty fill order from storage contents.
     *
     * @param storage  full storage snapshot (empty slots null)
     * @param inserts  stacks to simulate placing
     * @return fit plan for {@linkplain OverflowPolicy}
     */
    static InventoryFit.Plan plan(ItemStack[] storage, Collection<ItemStack> inserts) {
        List<InventoryFit.Stack<ItemStack>> slots = new ArrayList<>();
        for (ItemStack slot : storage) slots.add(isEmpty(slot) ? null
                : new InventoryFit.Stack<>(slot, slot.getAmount(), Math.max(1, slot.getMaxStackSize())));
        List<InventoryFit.Stack<ItemStack>> items = new ArrayList<>();
        for (ItemStack stack : inserts) items.add(new InventoryFit.Stack<>(stack,
                stack.getAmount(), Math.max(1, stack.getMaxStackSize())));
        // This plan uses item stack sizes only, while `addItem` also applies the inventory's own
        // limit, so the two can disagree.
        return InventoryFit.plan(slots, items, ItemStack::isSimilar);
    }

    private static EquipmentSlot armorSlot(Material material) {
        return switch (material.getEquipmentSlot()) {
            // Only the four armor slots count; hand and off-hand items always go to storage.
            case HEAD, CHEST, LEGS, FEET -> material.getEquipmentSlot();
            default -> null;
        };
    }

    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

}
