/*
 * Places an item stack into the first cells of a panel inventory in two passes. The first pass
 * tops up matching stacks and the second fills empty cells. It reports how much did not fit. The
 * panel is changed in place, while the given stack's own amount is left as it is.
 */
package codes.castled.allium.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Panel-only merge-or-fill. */
public final class PanelMoves {

    private PanelMoves() {}

    /**
     * Merges {@code stack} into the panel's slots {@code [0, cells)}, skipping icon cells, then fills empty ones.
     * {@code skip} is excluded entirely — never merged into nor filled. Returns the amount left unplaced.
     */
    public static int moveInto(final Inventory panel, final int cells, final int skip, final ItemStack stack) {
        int remaining = stack.getAmount();
        // Each slot holds no more than the smaller of the item's and the inventory's stack limit,
        // e.g. 16 for an item limited to 16 in a panel that allows 64.
        final int capacity = Math.min(stack.getMaxStackSize(), panel.getMaxStackSize());
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int i = 0; i < cells && remaining > 0; i++) {
                if (i == skip) {
                    continue;
                }
                final ItemStack existing = panel.getItem(i);
                if (pass == 0) {
                    // Icon panes are never merged into, even when similar, and stacks already at
                    // capacity are passed over.
                    if (existing != null && !GuiIcons.isIcon(existing) && existing.isSimilar(stack)
                            && existing.getAmount() < capacity) {
                        final int add = Math.min(remaining, capacity - existing.getAmount());
                        final ItemStack merged = existing.clone();
                        merged.setAmount(existing.getAmount() + add);
                        panel.setItem(i, merged);
                        remaining -= add;
                    }
                } else if (existing == null || existing.getType().isAir()) {
                    // Second pass only: each empty or air cell receives a clone of the stack, up
                    // to one full capacity per cell.
                    final int add = Math.min(remaining, capacity);
                    final ItemStack placed = stack.clone();
                    placed.setAmount(add);
                    panel.setItem(i, placed);
                    remaining -= add;
                }
            }
        }
        return remaining;
    }
}
