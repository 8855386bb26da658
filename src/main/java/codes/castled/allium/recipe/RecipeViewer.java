package codes.castled.allium.recipe;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows an item's recipes in a read-only workbench window: result slot, the
 * 3×3 grid, the station where the recipe needs one, fuel for cooking, and
 * cook time/XP. Slots with several acceptable items cycle through them once
 * a second. Clicking an ingredient opens its recipes, shift-click goes back,
 * and clicking the result pages through the item's recipes.
 */
public final class RecipeViewer implements Listener {

    private static final long CYCLE_MILLIS = 1000L;

    /** One screen: a recipe of {@link #item}, paged when it has alternatives. */
    private record Page(ItemStack item, List<RecipeLayout> layouts, int index) {
        Page at(int next) {
            // floorMod wraps both ways, so going back from the first recipe lands on the last one.
            return new Page(item, layouts, Math.floorMod(next, layouts.size()));
        }

        RecipeLayout layout() {
            return layouts.get(index);
        }
    }

    private static final class Menu implements InventoryHolder {
        private Inventory inventory;
        private final Player viewer;
        private Page page;
        /**
         * The history of pages left through ingredient clicks; shift-click pops it.
         */
        private final Deque<Page> back = new ArrayDeque<>();

        Menu(Player viewer, Page page) {
            this.viewer = viewer;
            this.page = page;
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final PluginStart plugin;
    private final Set<Menu> open = ConcurrentHashMap.newKeySet();
    private @Nullable TaskHandle ticker;
    /**
     * Only the tick task advances this counter; every menu reads the same value, so slots stay in
     * step across menus.
     */
    private long frame;

    public RecipeViewer(PluginStart plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void close() {
        HandlerList.unregisterAll(this);
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Iterates a copy, since closing an inventory fires a close event that removes the menu
        // from the set.
        for (Menu menu : List.copyOf(open)) {
            // Only closes a view this menu still owns, so another window the player switched to is
            // left open.
            if (menu.viewer.getOpenInventory().getTopInventory() == menu.inventory) {
                menu.viewer.closeInventory();
            }
        }
        open.clear();
    }

    /** Every recipe that produces an item similar to {@code item}. */
    public List<RecipeLayout> recipes(ItemStack item) {
        return RecipeLayout.forItem(item, plugin.getServer().getRecipesFor(item));
    }

    /**
     * The item the viewer actually looks up for {@code held}: vanilla items
     * strip to a bare stack of their type; custom items (custom appearance or
     * behavior) stay themselves, as a single undamaged copy.
     */
    public ItemStack lookup(ItemStack held) {
        // The bare stack is built up front and returned whenever there is no item service or the
        // item isn't custom.
        ItemStack plain = new ItemStack(held.getType());
        boolean custom = plugin.getItemService() != null
                && plugin.getItemService().identify(held)
                    .map(ref -> !ref.appearance().isVanilla() || ref.behaviorId().isPresent())
                    .orElse(false);
        if (!custom) return plain;
        ItemStack copy = held.clone();
        copy.setAmount(1);
        ItemMeta meta = copy.getItemMeta();
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            // Damage is reset so a worn tool looks up the same as a fresh one.
            damageable.setDamage(0);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    /** Open the workbench for {@code item}'s recipes, landing on recipe
     *  {@code index} (0-based, clamped). {@code false} when there's nothing
     *  to show. */
    public boolean open(Player player, ItemStack item, int index) {
        List<RecipeLayout> layouts = recipes(item);
        if (layouts.isEmpty()) return false;
        Menu menu = new Menu(player, new Page(item, layouts,
                Math.max(0, Math.min(index, layouts.size() - 1))));
        menu.inventory = plugin.getServer().createInventory(menu, InventoryType.WORKBENCH,
                title(menu.page));
        render(menu);
        InventoryView view = player.openInventory(menu.inventory);
        // the open didn't take — don't register a menu no close event will clean up
        if (view == null || view.getTopInventory() != menu.inventory) return true;
        open.add(menu);
        // A single repeating task serves every open menu; it is only started when none is running.
        if (ticker == null) {
            ticker = plugin.getScheduler().repeatOnServer(this::tick, CYCLE_MILLIS, CYCLE_MILLIS);
        }
        return true;
    }

    private boolean tick() {
        frame++;
        for (Menu menu : List.copyOf(open)) {
            if (!menu.viewer.isOnline()
                    || menu.viewer.getOpenInventory().getTopInventory() != menu.inventory) {
                open.remove(menu); // gone without a close event — don't redraw into a
                continue;          // view the menu no longer owns
            }
            // Menus whose slots all have a single choice are left alone, since a redraw wouldn't
            // change anything.
            if (menu.page.layout().cycles()) render(menu);
        }
        if (open.isEmpty()) {
            ticker = null;
            // Returning false ends the repeat and the field is cleared, so the next open() starts
            // a fresh task.
            return false;
        }
        return true;
    }

    private void render(Menu menu) {
        RecipeLayout layout = menu.page.layout();
        // Ten entries: slot 0 is the result and slots 1 to 9 the grid. Unset entries stay null and
        // clear their slot.
        ItemStack[] contents = new ItemStack[10];
        contents[RecipeLayout.RESULT] = layout.result().clone();
        for (int slot = 1; slot <= 9; slot++) {
            ItemStack shown = layout.shown(slot, frame);
            if (shown != null) contents[slot] = shown.clone();
        }
        // The station is placed only when the layout has a slot for it and its kind has a station
        // material, so -1 and crafting recipes add none.
        if (layout.station() > RecipeLayout.RESULT && layout.kind().station() != null) {
            // The station is written after the grid, so it overwrites any ingredient in that slot.
            contents[layout.station()] = station(layout);
        }
        if (layout.kind().fuel()) {
            // slot 8, below the station, marks the fuel
            contents[8] = described(new ItemStack(Material.COAL),
                    "\u00a77Or any other fuel");
        }
        menu.inventory.setContents(contents);
    }

    private static ItemStack station(RecipeLayout layout) {
        List<String> lore = new ArrayList<>();
        lore.add("\u00a77" + layout.kind().label());
        if (layout.cookingTicks() > 0) {
            // Minecraft runs 20 ticks per second; 200 ticks shows as "10s" and 100 as "5s", while
            // 30 shows as "1.5s".
            double seconds = layout.cookingTicks() / 20.0;
            lore.add("\u00a77Takes \u00a7f"
                    + (seconds == Math.rint(seconds) ? Long.toString((long) seconds) : Double.toString(seconds))
                    + "s");
        }
        if (layout.experience() > 0f) {
            lore.add("\u00a77Gives \u00a7f" + layout.experience() + " \u00a77XP");
        }
        return described(new ItemStack(layout.kind().station()), lore.toArray(String[]::new));
    }

    private static ItemStack described(ItemStack stack, String... lore) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setLore(List.of(lore));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static String title(Page page) {
        String title = page.layouts().size() > 1
                ? "Recipe " + (page.index() + 1) + "/" + page.layouts().size() + ": "
                : "Recipe: ";
        String name = UtilitySupport.itemName(page.item());
        String full = title + name;
        // The title is cut to 48 characters at most.
        return full.length() <= 48 ? full : full.substring(0, 48);
    }

    private void show(Menu menu, Page page) {
        menu.page = page;
        render(menu);
        InventoryView view = menu.viewer.getOpenInventory();
        if (view.getTopInventory() == menu.inventory) view.setTitle(title(page));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        // Menu is private, so only windows opened by this viewer match here.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        // Runs at the lowest priority so the cancel is already in place before other listeners see
        // the click.
        event.setCancelled(true); // the grid is a diagram — nothing in it moves
        int raw = event.getRawSlot();
        // Raw slots 0 to 9 are the workbench; higher numbers fall in the player's inventory.
        if (raw < 0 || raw > 9) return; // player inventory half: dead click
        if (event.getClick() == ClickType.DOUBLE_CLICK) return;
        // the page change runs on the scheduler, outside the click event
        boolean shift = event.getClick().isShiftClick();
        boolean right = event.getClick().isRightClick();
        ItemStack clicked =
                event.getView().getTopInventory().getItem(raw);
        plugin.getScheduler().runOnServer(() -> {
            // Does nothing if the player has closed or swapped the window in the meantime.
            if (menu.viewer.getOpenInventory().getTopInventory() != menu.inventory) return;
            if (shift) { // unwind a recipe detour
                if (!menu.back.isEmpty()) show(menu, menu.back.pop());
                return;
            }
            if (raw == RecipeLayout.RESULT) { // advance through this item's recipes
                if (menu.page.layouts().size() > 1) {
                    // Right click pages backward, any other click pages forward.
                    show(menu, menu.page.at(menu.page.index() + (right ? -1 : 1)));
                }
                return;
            }
            RecipeLayout layout = menu.page.layout();
            if (clicked == null || clicked.getType().isAir()
                    || raw == layout.station() || layout.kind().fuel() && raw == 8) return;
            ItemStack ingredient = lookup(clicked);
            List<RecipeLayout> layouts = recipes(ingredient);
            if (layouts.isEmpty()) return;
            menu.back.push(menu.page);
            // History is capped at 32 pages by dropping the oldest entry.
            if (menu.back.size() > 32) menu.back.removeLast();
            show(menu, new Page(ingredient, layouts, 0));
        });
    }

    /** Every drag on the viewer window is cancelled; nothing in it moves. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at monitor priority, after every other listener has seen the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Removing the menu here means tick() only prunes menus that disappeared without a close
        // event.
        open.remove(menu);
        // clear the display copies once the view is gone
        menu.inventory.clear();
    }
}
