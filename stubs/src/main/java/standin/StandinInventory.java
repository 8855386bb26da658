// Stand-in server part (not Paper API): a chest-like inventory held in memory (holder, size, title, type); Server.createInventory makes these.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] slots;
    private String title;
    private Location location;

    /** A chest of the given size (a multiple of 9, 9 to 54). */
    public StandinInventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
    }

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, plain(title));
    }

    /** An inventory of the type's default size. */
    public StandinInventory(InventoryHolder holder, InventoryType type, String title) {
        this(holder, type, type.getDefaultSize(), title);
    }

    public StandinInventory(InventoryHolder holder, InventoryType type, Component title) {
        this(holder, type, plain(title));
    }

    protected StandinInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title == null ? defaultTitle(type) : title;
    }

    /** The inventory the server makes for createInventory(holder, type, title): typed menus get their own interface. */
    public static StandinInventory of(InventoryHolder holder, InventoryType type, String title) {
        return switch (type) {
            case ANVIL -> new Anvil(holder, title);
            case WORKBENCH, CRAFTING -> new Crafting(holder, type, title);
            case BREWING -> new Brewer(holder, title);
            case SMITHING -> new Smithing(holder, title);
            default -> new StandinInventory(holder, type, title);
        };
    }

    static String plain(Component title) {
        return title == null ? null : PlainTextComponentSerializer.plainText().serialize(title);
    }

    private static String defaultTitle(InventoryType type) {
        return switch (type) {
            case CHEST -> "Chest";
            case ENDER_CHEST -> "Ender Chest";
            case PLAYER -> "Inventory";
            case WORKBENCH -> "Crafting";
            default -> type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' ');
        };
    }

    /** The title the inventory was made with (what an opened view shows). */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public int getMaxStackSize() {
        return 64;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        return stack == null || stack.isEmpty() ? null : stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Fills partial stacks first, then empty slots, over the storage slots only. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = storageSize();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (item.isEmpty()) {
                continue;
            }
            int remaining = item.getAmount();
            int max = Math.min(getMaxStackSize(), item.getMaxStackSize());
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(remaining, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                if (slots[slot] == null || slots[slot].isEmpty()) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The live stacks of every slot (nulls for empty slots), as Paper hands them out. */
    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** The slots items are stored in (all of them here; a player inventory has fewer). */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        }
        for (int i = 0; i < storageSize(); i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> out = new HashMap<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getType() == material) {
                out.put(i, slots[i]);
            }
        }
        return out;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getType() == material) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack slot : slots) {
            if (slot != null && !slot.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /** Set by the world for a container block's inventory. */
    public void setLocation(Location location) {
        this.location = location;
    }

    /** Walks the slots; set() writes into the slot last returned. */
    @Override
    public ListIterator<ItemStack> iterator() {
        return new ListIterator<>() {
            private int next;
            private int last = -1;

            public boolean hasNext() { return next < slots.length; }
            public ItemStack next() { last = next++; return getItem(last); }
            public boolean hasPrevious() { return next > 0; }
            public ItemStack previous() { last = --next; return getItem(last); }
            public int nextIndex() { return next; }
            public int previousIndex() { return next - 1; }
            public void remove() { throw new UnsupportedOperationException("slots cannot be removed"); }
            public void set(ItemStack item) {
                if (last < 0) {
                    throw new IllegalStateException("no slot returned yet");
                }
                setItem(last, item);
            }
            public void add(ItemStack item) { throw new UnsupportedOperationException("slots cannot be added"); }
        };
    }

    @Override
    public String toString() {
        return "Inventory{" + type + ", " + slots.length + " slots, \"" + title + "\"}";
    }

    /** An anvil: 0 and 1 inputs, 2 the result. */
    public static class Anvil extends StandinInventory implements AnvilInventory {
        public Anvil(InventoryHolder holder, String title) {
            super(holder, InventoryType.ANVIL, 3, title);
        }
    }

    /** A crafting grid: slot 0 the result, then the matrix. */
    public static class Crafting extends StandinInventory implements CraftingInventory {
        private Recipe recipe;

        public Crafting(InventoryHolder holder, InventoryType type, String title) {
            super(holder, type, type.getDefaultSize(), title);
        }

        @Override
        public void setResult(ItemStack item) {
            setItem(0, item);
        }

        @Override
        public ItemStack[] getMatrix() {
            return Arrays.copyOfRange(getContents(), 1, getSize());
        }

        @Override
        public void setMatrix(ItemStack[] items) {
            for (int i = 1; i < getSize(); i++) {
                setItem(i, i - 1 < items.length ? items[i - 1] : null);
            }
        }

        /** The recipe the grid currently makes, as the server last matched it. */
        @Override
        public Recipe getRecipe() {
            // Nothing in this stub ever assigns recipe, so this always returns null, where the
            // server reports the recipe that the current matrix makes.
            return recipe;
        }
    }

    /** A brewing stand: 0-2 bottles, 3 ingredient, 4 fuel. */
    public static class Brewer extends StandinInventory implements BrewerInventory {
        public Brewer(InventoryHolder holder, String title) {
            super(holder, InventoryType.BREWING, 5, title);
        }

        @Override
        public ItemStack getIngredient() {
            return getItem(3);
        }
    }

    /** A smithing table: template, base, addition, result. */
    public static class Smithing extends StandinInventory implements SmithingInventory {
        public Smithing(InventoryHolder holder, String title) {
            super(holder, InventoryType.SMITHING, 4, title);
        }
    }
}
