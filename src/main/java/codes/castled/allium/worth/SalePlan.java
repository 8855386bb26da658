package codes.castled.allium.worth;

import codes.castled.allium.economy.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Turns an inventory snapshot and the pieces of a sale into exact storage changes and sale lines.
 */
public record SalePlan(
        List<SalePlan.Line> lines,
        Map<Integer, ItemStack> before,
        Map<Integer, ItemStack> after,
        List<ItemStack> removed,
        Money total,
        int count
) {

    /** Which items a sale covers. */
    public enum Scope { HAND, ITEM, INVENTORY, BLOCKS }

    /** Why an item is refused for sale. */
    public enum Refusal { NOT_SELLABLE, WORTHLESS, NAMED, CUSTOM, CREATIVE, CONTAINER }

    /** One sold kind: what it fetches per item and what it earns in total. */
    public record Line(ItemStack sample, int amount, Money each, Money total) {

        public Material material() {
            return sample.getType();
        }
    }

    /** The result of planning a sale. */
    public sealed interface Outcome permits Planned, Refused, Short, Stacks, Nothing { }

    /** A plan ready to carry out. */
    public record Planned(SalePlan plan) implements Outcome { }

    /** The item asked for cannot be sold. */
    public record Refused(ItemStack item, Refusal refusal) implements Outcome { }

    /** The amount asked for is more than the inventory holds. */
    public record Short(ItemStack item, int available) implements Outcome { }

    /** The item sells only in whole stacks, and the amount was not given in stacks. */
    public record Stacks(ItemStack item, int stack) implements Outcome { }

    /** Nothing in the inventory could be sold. */
    public record Nothing() implements Outcome { }

    /**
     * Plans a sale. Nothing has been touched when this returns; the caller applies the plan.
     *
     * @param storage     a snapshot of the storage contents, unchanged
     * @param heldSlot    the held slot, which is taken from first in hand scope
     * @param scope       which items are being sold
     * @param target      the item held or clicked, for the scopes that sell only that kind
     * @param quantity    how much of the kind is sold
     * @param settings    the rules behind the quantity
     * @param markup      the configured sale multiplier
     * @param refusalOf   why an item cannot be sold, or null when it can
     * @param perItemOf   the base price of an item, empty when it has none
     */
    public static Outcome plan(
            ItemStack[] storage,
            int heldSlot,
            Scope scope,
            @Nullable ItemStack target,
            SaleQuantity quantity,
            WorthSettings settings,
            BigDecimal markup,
            Function<ItemStack, @Nullable Refusal> refusalOf,
            Function<ItemStack, Optional<BigDecimal>> perItemOf
    ) {
        // Inventory and blocks scopes sell every sellable kind, skip what cannot be sold and
        // ignore the given quantity; the other scopes sell only the target's kind and stop at the
        // first problem.
        boolean all = scope == Scope.INVENTORY || scope == Scope.BLOCKS;

        // In hand scope the held slot comes first, so its stack is sold from before other slots of the same kind.
        Map<ItemStack, List<Integer>> kinds = new LinkedHashMap<>();
        List<Integer> slots = new ArrayList<>();

        // The held slot is put first only when it lies inside the storage, so an out-of-range
        // index is never read.
        if (scope == Scope.HAND && heldSlot >= 0 && heldSlot < storage.length) {
            slots.add(heldSlot);
        }

        for (int slot = 0; slot < storage.length; slot++) {
            // Outside hand scope every slot is visited in index order; in hand scope the held slot
            // is left out here because it was already added.
            if (slot != heldSlot || scope != Scope.HAND) {
                slots.add(slot);
            }
        }

        for (int slot : slots) {
            ItemStack item = storage[slot];
            if (item == null || item.getType().isAir() || item.getAmount() < 1) {
                continue;
            }
            if (!all && !item.isSimilar(target)) {
                continue;
            }
            if (scope == Scope.BLOCKS && !item.getType().isBlock()) {
                continue;
            }

            // Kinds are matched with isSimilar, so stacks differing only in amount share one kind
            // and keep their slots in visiting order.
            ItemStack kind = null;
            for (ItemStack known : kinds.keySet()) {
                if (known.isSimilar(item)) {
                    kind = known;
                    break;
                }
            }
            if (kind == null) {
                // The key is a one-item copy, leaving the snapshot's stack untouched.
                kind = item.clone();
                kind.setAmount(1);
                kinds.put(kind, new ArrayList<>());
            }
            kinds.get(kind).add(slot);
        }

        // A single-kind sale with no matching stack reports an available amount of zero.
        if (!all && kinds.isEmpty()) {
            return new Short(target, 0);
        }

        List<Line> lines = new ArrayList<>();
        Map<Integer, ItemStack> before = new LinkedHashMap<>();
        Map<Integer, ItemStack> after = new LinkedHashMap<>();
        List<ItemStack> removed = new ArrayList<>();
        Money total = new Money(0);
        int count = 0;

        for (var entry : kinds.entrySet()) {
            ItemStack kind = entry.getKey();

            Refusal refusal = refusalOf.apply(kind);
            BigDecimal per = perItemOf.apply(kind).orElse(null);

            // A kind with no refusal and no price is treated as not sellable; a price of exactly
            // zero as worthless.
            if (refusal == null && per == null) {
                refusal = Refusal.NOT_SELLABLE;
            }
            if (refusal == null && per.signum() == 0) {
                refusal = Refusal.WORTHLESS;
            }
            if (refusal != null) {
                if (all) {
                    continue;
                }
                return new Refused(kind, refusal);
            }

            int held = 0;
            for (int slot : entry.getValue()) {
                held += storage[slot].getAmount();
            }

            // Bulk scopes resolve with ALL, so every held item of the kind is sold, rounded down
            // to whole stacks where the kind sells only in stacks.
            SaleQuantity.Result result = (all ? SaleQuantity.ALL : quantity)
                    .resolve(held, kind.getMaxStackSize(), settings.stacksOnly(kind.getType()));

            if (!(result instanceof SaleQuantity.Sell sell)) {
                if (all) {
                    continue;
                }
                return result instanceof SaleQuantity.MustStack stack
                        ? new Stacks(kind, stack.stack())
                        : new Short(kind, held);
            }

            // The per-item price is the base times the markup, rounded half up to two places; for
            // example 0.125 at a markup of 1 becomes 0.13.
            Money each = Money.exact(per.multiply(markup).setScale(2, RoundingMode.HALF_UP));

            // A price that rounds below one minor unit, such as 0.004, is refused rather than sold
            // for nothing.
            if (each.minor() < 1) {
                if (all) {
                    continue;
                }
                return new Refused(kind, Refusal.WORTHLESS);
            }

            // multiplyExact throws on overflow instead of wrapping to a wrong total.
            Money lineTotal = new Money(Math.multiplyExact(each.minor(), (long) sell.amount()));
            int need = sell.amount();

            // Slots are drained in visiting order, so in hand scope the held stack empties first;
            // before holds the old stack and after the remainder, or null once a slot is emptied.
            for (int slot : entry.getValue()) {
                if (need == 0) {
                    break;
                }
                ItemStack item = storage[slot];
                int taken = Math.min(need, item.getAmount());
                need -= taken;

                before.put(slot, item.clone());

                ItemStack remainder = null;
                if (taken < item.getAmount()) {
                    remainder = item.clone();
                    remainder.setAmount(item.getAmount() - taken);
                }
                after.put(slot, remainder);

                ItemStack part = item.clone();
                part.setAmount(taken);
                removed.add(part);
            }

            lines.add(new Line(kind, sell.amount(), each, lineTotal));
            total = total.plus(lineTotal);
            count += sell.amount();
        }

        // Empty lines happen only in bulk scopes, because a single-kind sale returns early on
        // every failure.
        if (lines.isEmpty()) {
            return new Nothing();
        }

        return new Planned(new SalePlan(List.copyOf(lines), before, after, List.copyOf(removed), total, count));
    }
}
