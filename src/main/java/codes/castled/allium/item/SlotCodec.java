package codes.castled.allium.item;

import codes.castled.allium.mail.MailItemCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Preserves inventory slot placement alongside {@link MailItemCodec} payloads.
 * Storage format: first line {@code slots:0,4,9} then the encoded items on the following line.
 * The item part decodes via the same codec used for mail.
 */
public final class SlotCodec {
    private final MailItemCodec codec = new MailItemCodec();

    /**
     * Encodes non-AIR stacks together with their slot indices.
     *
     * @param contents sparse storage contents (nulls skipped)
     * @return slot-prefixed payload, or {@code null} when nothing is stored
     */
    public @Nullable String encode(ItemStack[] contents) {
        List<Integer> slots = new ArrayList<>();
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            // Null, air and zero-amount stacks are all skipped, so an all-empty array encodes as
            // null, not an empty slot list.
            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) continue;
            slots.add(i);
            stacks.add(stack);
        }
        if (stacks.isEmpty()) return null;
        StringBuilder text = new StringBuilder("slots:");
        // Slots join in ascending index order with no spaces, e.g. a stack at 0, 4 and 9 gives
        // `slots:0,4,9`.
        for (int i = 0; i < slots.size(); i++) text.append(i == 0 ? "" : ",").append(slots.get(i));
        return text.append('\n').append(codec.encode(stacks)).toString();
    }

    /**
     * Strictly decodes a slot-prefixed payload into a storage array of the given size.
     *
     * @param payload stored text (nullable)
     * @param size target storage length
     * @return slot-aligned stacks (nulls for empty slots)
     * @throws IOException when the prefix, slot list, or embedded codec payload is malformed
     */
    public ItemStack[] decode(@Nullable String payload, int size) throws IOException {
        ItemStack[] out = new ItemStack[size];
        // Null or empty payload is the counterpart of `encode` returning null and decodes to an
        // all-empty array.
        if (payload == null || payload.isEmpty()) return out;
        int newline = payload.indexOf('\n');
        if (!payload.startsWith("slots:") || newline < 0) throw new IOException("stored items have no slot list");
        // An empty slot list, such as `slots:\n`, yields one empty part; it fails on count or
        // number parsing and never decodes to empty.
        String[] parts = payload.substring("slots:".length(), newline).split(",");
        List<ItemStack> stacks = codec.decode(payload.substring(newline + 1));
        // The counts must match exactly, so the i-th slot always pairs with the i-th decoded
        // stack.
        if (stacks.size() != parts.length) throw new IOException("stored slot count does not match its items");
        for (int i = 0; i < parts.length; i++) {
            int slot;
            try {
                slot = Integer.parseInt(parts[i]);
            } catch (NumberFormatException bad) {
                throw new IOException("stored items have a malformed slot", bad);
            }
            // Out-of-range or repeated slots throw instead of overwriting, so a payload written
            // for a larger storage will not decode into a smaller one.
            if (slot < 0 || slot >= size || out[slot] != null) throw new IOException("stored items have an invalid slot " + slot);
            out[slot] = stacks.get(i);
        }
        return out;
    }
}
