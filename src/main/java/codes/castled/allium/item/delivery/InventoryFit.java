package codes.castled.allium.item.delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Pure stack-fit planner. It models only similar-stack merging, per-stack capping, first-empty
 * placement, and leftovers.
 */
public final class InventoryFit {
    private InventoryFit() {
    }

    /**
     * @param key     similarity key for saved storage slots
     * @param count   units in the slot
     * @param maxStack max units per stack for capping
     * @param <K>     slot identity type
     */
    public record Stack<K>(K key, int count, int maxStack) {
        public Stack {
            key = Objects.requireNonNull(key, "key");
            // A zero count is allowed and means an empty slot; maxStack must be at least 1 so
            // capping never divides units away.
            if (count < 0 || maxStack < 1) throw new IllegalArgumentException("count must be 0+ and maxStack 1+");
        }
    }

    /**
     * Fit result. Index {@code inserted[n]} parallels insert {@code n}; leftovers carry the
     * exact remainder for that input after similar merge, then first-empty placement.
     *
     * @param inserted per-input units accepted into storage
     * @param leftovers per-input units that did not fit
     */
    public record Plan(int[] inserted, int[] leftovers) {
        public int totalInserted() { return Arrays.stream(inserted).sum(); }
        public int totalLeftover() { return Arrays.stream(leftovers).sum(); }
        public boolean fitsAll() { return totalLeftover() == 0; }
    }

    /**
     * Merges into matching partials first, then fills empty storage slots in index order.
     *
     * @param slots storage slots in index order (empty slot = null element or count 0)
     * @param inserts items to place in sequence
     * @param similar storage-slot-vs-item similarity (like {@link org.bukkit.inventory.ItemStack#isSimilar})
     * @param <K> identity type for {@code similar}
     * @return insertion plan and leftovers
     */
    public static <K> Plan plan(List<Stack<K>> slots, List<Stack<K>> inserts, BiPredicate<K, K> similar) {
        List<K> keys = new ArrayList<>(slots.size());
        int[] counts = new int[slots.size()];
        int[] max = new int[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            Stack<K> slot = slots.get(i);
            // A zero-count slot is counted as empty and can receive new items in the second pass.
            keys.add(slot == null || slot.count() == 0 ? null : slot.key());
            counts[i] = slot == null ? 0 : slot.count();
            // Empty slots get max 0; the empty-fill pass sets max from the insert that claims
            // them.
            max[i] = slot == null ? 0 : slot.maxStack();
        }
        int[] inserted = new int[inserts.size()], leftovers = new int[inserts.size()];
        for (int n = 0; n < inserts.size(); n++) {
            Stack<K> insert = inserts.get(n);
            int remaining = insert.count();
            // Slot state persists across inserts, so a later insert sees room already taken by an
            // earlier one, matching sequential placement.
            for (int i = 0; i < keys.size() && remaining > 0; i++) {
                if (keys.get(i) == null || !similar.test(keys.get(i), insert.key())) continue;
                // Room uses the smaller of the two caps. Example: slot 60 with max 64 and an
                // insert capped at 16 gives max(0, 16-60)=0, so nothing merges.
                int room = Math.max(0, Math.min(max[i], insert.maxStack()) - counts[i]);
                int moved = Math.min(room, remaining);
                counts[i] += moved;
                remaining -= moved;
            }
            for (int i = 0; i < keys.size() && remaining > 0; i++) {
                if (keys.get(i) != null) continue;
                // Each empty slot takes at most one insert's stack size. Example: 100 units at cap
                // 64 fill one slot with 64, then the next with 36.
                int moved = Math.min(insert.maxStack(), remaining);
                keys.set(i, insert.key());
                counts[i] = moved;
                max[i] = insert.maxStack();
                remaining -= moved;
            }
            inserted[n] = insert.count() - remaining;
            leftovers[n] = remaining;
        }
        return new Plan(inserted, leftovers);
    }

}
