/*
 * Drives a chest-window browser over stored inventory snapshots, where open() counts and pages the
 * target's snapshots on the restore executor, then builds a Menu on the server thread and shows
 * the list. One Menu carries the viewer, the current Screen and a working copy of the opened
 * snapshot across the panel and ender chest windows, each a fresh inventory whose holder is that
 * Menu. The click and drag handlers find the Menu through the top inventory's holder and let
 * editors move items only within item cells. They cancel everything else and run button actions
 * through the scheduler after the event. Before any action, capture() copies an editor's changes
 * from the window into the working copy, and save and restore build their contents from it through
 * working(). The open set tracks menus whose window is showing, so disable() can close them.
 */
package codes.castled.allium.restore;

import codes.castled.allium.PluginStart;
import codes.castled.allium.gui.GuiIcons;
import codes.castled.allium.gui.PanelMoves;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.message.Messages;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /restore} snapshot browser: a paged list of a player's snapshots, newest first, and
 * per snapshot a panel with its inventory, armour and offhand, the parts to restore, its ender
 * chest, a teleport to where it was taken, and restore: applied at once to an online player,
 * queued for an offline one. Viewers with {@code allium.restore.edit} may change the panel and save
 * it as a new MANUAL snapshot; for everyone else the panel is read-only. A restore applied to an
 * online player first takes a BEFORE RESTORE snapshot of what they have.
 *
 * <p>Storage reads run on the restore service's executor; menus change on the server thread only.
 */
public final class RestoreMenus implements Listener {

    /**
     * The first PER_PAGE cells each hold one snapshot, so a clicked cell index is also the index
     * into Menu.rows; the bottom row holds the controls.
     */
    private static final int LIST_SIZE = 54;
    private static final int PER_PAGE = 45;
    private static final int LIST_PREVIOUS = 48;
    private static final int LIST_HEAD = 49;
    private static final int LIST_NEXT = 50;
    private static final int LIST_CLOSE = 53;

    /**
     * The snapshot panel: cells 0-26 are storage slots 9-35, 27-35 the hotbar 0-8, 36-39 helmet,
     * chestplate, leggings and boots, 40 the offhand; 41-44 are filler and the last row buttons.
     */
    private static final int PANEL_SIZE = 54;
    /**
     * PANEL_CELLS is both the number of item cells and the length of the working inventory array,
     * which is indexed by player inventory slot 0-40 through slotOf rather than by cell.
     */
    private static final int PANEL_CELLS = 41;
    /**
     * PANEL_SAVE is set only for editors, so for other viewers cell 52 stays empty.
     */
    private static final int PANEL_BACK = 45;
    private static final int PANEL_INVENTORY = 46;
    private static final int PANEL_ARMOR = 47;
    private static final int PANEL_EXPERIENCE = 48;
    private static final int PANEL_ENDER = 49;
    private static final int PANEL_OPEN_ENDER = 50;
    private static final int PANEL_TELEPORT = 51;
    private static final int PANEL_SAVE = 52;
    private static final int PANEL_RESTORE = 53;

    /** The ender chest screen: its 27 slots, then a row with the way back. */
    private static final int ENDER_SIZE = 36;
    /**
     * ENDER_BACK equals ENDER_CELLS, so the back button sits right after the 27 item cells and
     * every raw slot below it is an item cell.
     */
    private static final int ENDER_CELLS = 27;
    private static final int ENDER_BACK = 27;

    /**
     * Click, drag and capture logic branch on the screen, so showList, showPanel and showEnder set
     * it before their window opens.
     */
    private enum Screen { LIST, PANEL, ENDER }

    /**
     * One Menu is made per open() call and kept as its viewer moves between the panel and ender
     * screens; page arrows and Back call open() again and get a new Menu.
     */
    private static final class Menu implements InventoryHolder {
        private final Player viewer;
        private final UUID target;
        private final String targetName;
        private Inventory inventory;
        private Screen screen = Screen.LIST;
        private int page;
        private int pages;
        /**
         * Only the current page, in repository order; list cell i shows rows.get(i).
         */
        private final List<SnapshotRepository.Snapshot> rows = new ArrayList<>();
        // the opened snapshot and its working copy
        private SnapshotRepository.Snapshot snapshot;
        /**
         * The working copies are indexed by inventory slot (41 entries) and by ender chest slot
         * (27), built from clones so edits never touch the decoded snapshot.
         */
        private ItemStack[] contents;
        private ItemStack[] enderChest;
        /**
         * level, progress and held come from the decoded snapshot and go back unchanged into
         * working(); the panel only displays level and progress.
         */
        private int level;
        private float progress;
        private int held;
        /**
         * Fixed from the viewer's edit permission when a snapshot opens; Save checks the
         * permission again.
         */
        private boolean editable;
        /** Whether the working copy differs from the stored snapshot. */
        private boolean edited;
        /**
         * Reset to inventory and armour for each opened snapshot and flipped by toggle().
         */
        private final Set<RestoreService.Part> parts = EnumSet.noneOf(RestoreService.Part.class);

        Menu(Player viewer, UUID target, String targetName) {
            this.viewer = viewer;
            this.target = target;
            this.targetName = targetName;
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            // Returns the window currently shown, which show() replaces on each screen change.
            return inventory;
        }
    }

    /**
     * Carries the page total, the clamped page and its rows from the executor task to the server
     * thread.
     */
    private record Loaded(int pages, int page, List<SnapshotRepository.Snapshot> rows) {
    }

    private final PluginStart plugin;
    private final RestoreService restore;
    private final Supplier<SkullProfiles> skulls;
    /**
     * Added in show(), removed in onClose(); disable() uses it to close windows still showing.
     */
    private final Set<Menu> open = ConcurrentHashMap.newKeySet();

    public RestoreMenus(PluginStart plugin, RestoreService restore, Supplier<SkullProfiles> skulls) {
        this.plugin = plugin;
        this.restore = restore;
        this.skulls = skulls;
    }

    public void enable() {
        // Without these handlers nothing cancels clicks, and items could be taken from any of
        // these windows.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void disable() {
        // Handlers are removed before windows close, and the set is emptied directly afterwards.
        HandlerList.unregisterAll(this);
        // A copy, since closing fires the close event that removes the menu from the set.
        for (Menu menu : List.copyOf(open)) {
            // owns() skips viewers who left or moved to another window, so only a window of this
            // class is closed.
            if (owns(menu)) menu.viewer.closeInventory();
        }
        open.clear();
    }

    // --- list -----------------------------------------------------------------------------------

    /** Opens the list of {@code target}'s snapshots on {@code page} (0-based, clamped). */
    public void open(Player viewer, UUID target, String targetName, int page) {
        // Completed only inside the executor task, either with the page or with the failure; the
        // callback below handles both.
        CompletableFuture<Loaded> loaded = new CompletableFuture<>();
        restore.execute(() -> {
            try {
                int count = restore.repository().count(target);
                // Ceiling division with at least one page: a count of 100 gives (100 + 44) / 45 =
                // 3 pages; a count of 0 gives 1.
                int pages = Math.max(1, (count + PER_PAGE - 1) / PER_PAGE);
                // Asking for page 5 of 3 yields 2 (0-based), and -1 yields 0; page 2 starts at
                // offset 90, so it holds rows 90-99 of 100.
                int at = Math.max(0, Math.min(page, pages - 1));
                List<SnapshotRepository.Snapshot> rows = count == 0 ? List.of()
                        : restore.repository().page(target, at * PER_PAGE, PER_PAGE);
                loaded.complete(new Loaded(pages, at, rows));
            } catch (SQLException | RuntimeException failure) {
                loaded.completeExceptionally(failure);
            }
        }, loaded);
        // Window work moves to the server thread however the future ends; a viewer who has left by
        // then gets nothing.
        loaded.whenComplete((result, error) -> plugin.getScheduler().runOnServer(() -> {
            if (!viewer.isOnline()) return;
            if (error != null) {
                plugin.logger().warning("Could not read " + targetName + "'s inventory snapshots: " + error.getMessage());
                send(viewer, Messages.RESTORE_FAILED);
                return;
            }
            // No rows opens no window, only the message naming the target.
            if (result.rows().isEmpty()) {
                send(viewer, Messages.RESTORE_EMPTY, "{player}", targetName);
                return;
            }
            Menu menu = new Menu(viewer, target, targetName);
            menu.page = result.page();
            menu.pages = result.pages();
            menu.rows.addAll(result.rows());
            showList(menu);
        }));
    }

    private void showList(Menu menu) {
        menu.screen = Screen.LIST;
        // A title such as "Snapshots: Name 2/3" is clipped by cut() to 48 characters.
        Inventory inventory = plugin.getServer().createInventory(menu, LIST_SIZE,
                cut("Snapshots: " + menu.targetName + " " + (menu.page + 1) + "/" + menu.pages));
        // Bounded by both the row count and PER_PAGE, so a short last page leaves the remaining
        // cells empty.
        for (int i = 0; i < menu.rows.size() && i < PER_PAGE; i++) {
            inventory.setItem(i, entry(menu.rows.get(i)));
        }
        // Arrows appear only when that neighbouring page exists; clickList checks the same bounds,
        // so clicking the empty cell does nothing.
        if (menu.page > 0) inventory.setItem(LIST_PREVIOUS, button(Material.ARROW, "\u00a7ePrevious page"));
        if (menu.page < menu.pages - 1) inventory.setItem(LIST_NEXT, button(Material.ARROW, "\u00a7eNext page"));
        inventory.setItem(LIST_HEAD, head(menu));
        inventory.setItem(LIST_CLOSE, button(Material.BARRIER, "\u00a7cClose"));
        show(menu, inventory);
    }

    private static ItemStack entry(SnapshotRepository.Snapshot snapshot) {
        // Coordinates are floored, not cast, so x = -0.5 shows as -1 where a plain int cast would
        // give 0.
        return button(icon(snapshot.reason()), "\u00a7f" + snapshot.reason(),
                "\u00a77Taken \u00a7f" + RestoreService.formatTime(snapshot.createdAt()),
                "\u00a77In \u00a7f" + snapshot.world() + " \u00a77at \u00a7f" + (int) Math.floor(snapshot.x())
                        + " " + (int) Math.floor(snapshot.y()) + " " + (int) Math.floor(snapshot.z()),
                "\u00a77Level \u00a7f" + snapshot.level(),
                "\u00a77By \u00a7f" + snapshot.createdBy(),
                "\u00a7eClick to open");
    }

    /** An icon per trigger, so a death stands out from the autosaves around it. */
    private static Material icon(String reason) {
        // Case-insensitive prefix match in the root locale, first match wins: "autosave" gives
        // CLOCK, "BEFORE RESTORE" matches nothing and gives CHEST.
        String upper = reason.toUpperCase(Locale.ROOT);
        if (upper.startsWith("DEATH")) return Material.SKELETON_SKULL;
        if (upper.startsWith("LOGIN") || upper.startsWith("LOGOUT")) return Material.OAK_DOOR;
        if (upper.startsWith("WORLD")) return Material.ENDER_PEARL;
        if (upper.startsWith("GAMEMODE")) return Material.GRASS_BLOCK;
        if (upper.startsWith("AUTOSAVE")) return Material.CLOCK;
        if (upper.startsWith("MANUAL")) return Material.WRITABLE_BOOK;
        return Material.CHEST;
    }

    /** The target's head; the skin is filled in when the skull lookup answers, if it does. */
    private ItemStack head(Menu menu) {
        ItemStack head = button(Material.PLAYER_HEAD, "\u00a7f" + menu.targetName,
                "\u00a77Page \u00a7f" + (menu.page + 1) + " \u00a77of \u00a7f" + menu.pages);
        SkullProfiles profiles = skulls.get();
        // Without a skull service the plain head is shown.
        if (profiles == null) return head;
        CompletableFuture<SkullProfiles.Resolved> lookup;
        try {
            // Names the lookup rejects with an exception keep the plain head.
            lookup = profiles.resolve(menu.targetName);
        } catch (RuntimeException invalid) {
            return head;
        }
        // A lookup that has already finished is applied right away, so the first render shows the
        // skin.
        if (lookup.isDone() && !lookup.isCompletedExceptionally()) {
            skin(head, lookup.join());
            return head;
        }
        lookup.whenComplete((resolved, error) -> plugin.getScheduler().runOnServer(() -> {
            // Only the list this head was made for is updated, and only while it is open.
            if (error != null || resolved == null || menu.screen != Screen.LIST || !owns(menu)) return;
            // The item is read back from the window, changed and set again so the new skin reaches
            // the window.
            ItemStack shown = menu.inventory.getItem(LIST_HEAD);
            if (shown == null || shown.getType() != Material.PLAYER_HEAD) return;
            skin(shown, resolved);
            menu.inventory.setItem(LIST_HEAD, shown);
        }));
        return head;
    }

    private static void skin(ItemStack head, SkullProfiles.Resolved resolved) {
        // Only skull meta can take a profile; any other item is left as it is.
        if (resolved != null && head.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwnerProfile(resolved.profile());
            head.setItemMeta(meta);
        }
    }

    // --- snapshot panel -------------------------------------------------------------------------

    private void openSnapshot(Menu menu, SnapshotRepository.Snapshot snapshot) {
        RestoreService.Contents decoded;
        try {
            // On failure the viewer gets the exception text, with String.valueOf turning a missing
            // message into "null", and stays on the list.
            decoded = restore.decode(snapshot);
        } catch (IOException | RuntimeException unreadable) {
            send(menu.viewer, Messages.RESTORE_UNREADABLE, "{reason}", String.valueOf(unreadable.getMessage()));
            return;
        }
        menu.snapshot = snapshot;
        // copy() clones each stack and pads with null to a fixed length, so shorter decoded arrays
        // still yield 41 and 27 entries.
        menu.contents = copy(decoded.inventory(), PANEL_CELLS);
        menu.enderChest = copy(decoded.enderChest(), ENDER_CELLS);
        menu.level = decoded.level();
        menu.progress = decoded.progress();
        menu.held = decoded.held();
        // The working copy now equals the stored snapshot.
        menu.edited = false;
        menu.editable = menu.viewer.hasPermission(RestoreService.PERMISSION_EDIT);
        // Inventory and armour are what a restore usually means; experience and the ender chest
        // are chosen on purpose, so newer ender chest items are not lost by accident.
        menu.parts.clear();
        menu.parts.add(RestoreService.Part.INVENTORY);
        menu.parts.add(RestoreService.Part.ARMOR);
        showPanel(menu);
    }

    private void showPanel(Menu menu) {
        menu.screen = Screen.PANEL;
        SnapshotRepository.Snapshot snapshot = menu.snapshot;
        Inventory inventory = plugin.getServer().createInventory(menu, PANEL_SIZE,
                cut((menu.editable ? "Edit: " : "Snapshot: ") + menu.targetName + " " + snapshot.reason()));
        // Each cell shows a clone of contents[slotOf(cell)], so the window and the working copy
        // share no stacks; changes reach contents only through capture().
        for (int cell = 0; cell < PANEL_CELLS; cell++) {
            ItemStack item = menu.contents[slotOf(cell)];
            if (item != null) inventory.setItem(cell, item.clone());
        }
        ItemStack filler = GuiIcons.icon(GuiIcons.Icon.FILLER, " ",
                List.of("\u00a77Above: storage, then the hotbar", "\u00a77Left: helmet, chestplate, leggings,",
                        "\u00a77boots, then the offhand"));
        // Cells 41-44 get filler; capture() reads no further than PANEL_CELLS, and cloneOrNull
        // drops icons anyway.
        for (int cell = PANEL_CELLS; cell < PANEL_BACK; cell++) inventory.setItem(cell, filler.clone());
        renderButtons(menu, inventory);
        show(menu, inventory);
    }

    /**
     * Kept apart from showPanel so toggle() can redraw the bottom row in the open window without
     * rebuilding the item cells or losing unsaved edits.
     */
    private void renderButtons(Menu menu, Inventory inventory) {
        SnapshotRepository.Snapshot snapshot = menu.snapshot;
        inventory.setItem(PANEL_BACK, button(Material.ARROW, "\u00a7cBack", "\u00a77To the list of snapshots"));
        inventory.setItem(PANEL_INVENTORY, part(menu, RestoreService.Part.INVENTORY, Material.CHEST,
                "\u00a77Storage and hotbar"));
        inventory.setItem(PANEL_ARMOR, part(menu, RestoreService.Part.ARMOR, Material.IRON_CHESTPLATE,
                "\u00a77Armour and offhand"));
        // A progress of 0.456 shows as 46% through Math.round(45.6).
        inventory.setItem(PANEL_EXPERIENCE, part(menu, RestoreService.Part.EXPERIENCE, Material.EXPERIENCE_BOTTLE,
                "\u00a77Level \u00a7f" + menu.level + " \u00a77and \u00a7f"
                        + Math.round(menu.progress * 100) + "% \u00a77of the next"));
        inventory.setItem(PANEL_ENDER, part(menu, RestoreService.Part.ENDER_CHEST, Material.ENDER_CHEST,
                "\u00a77The 27 ender chest slots"));
        inventory.setItem(PANEL_OPEN_ENDER, button(Material.ENDER_EYE, "\u00a7fOpen the ender chest",
                menu.editable ? "\u00a77View and edit its contents" : "\u00a77View its contents"));
        inventory.setItem(PANEL_TELEPORT, button(Material.COMPASS, "\u00a7fTeleport",
                "\u00a77To \u00a7f" + snapshot.world() + " " + (int) Math.floor(snapshot.x()) + " "
                        + (int) Math.floor(snapshot.y()) + " " + (int) Math.floor(snapshot.z())));
        if (menu.editable) {
            inventory.setItem(PANEL_SAVE, button(Material.WRITABLE_BOOK, "\u00a7fSave as a new snapshot",
                    "\u00a77Keeps this panel as a MANUAL snapshot"));
        }
        // Online state at render time only picks the wording; restoreNow looks the player up again
        // when clicked.
        boolean online = plugin.getServer().getPlayer(menu.target) != null;
        inventory.setItem(PANEL_RESTORE, button(Material.EMERALD, "\u00a7aRestore",
                menu.parts.isEmpty() ? "\u00a7cChoose at least one part"
                        : "\u00a77Parts: \u00a7f" + RestoreService.Part.describe(menu.parts),
                online ? "\u00a77Applied to \u00a7f" + menu.targetName + " \u00a77now"
                        : "\u00a77Applied when \u00a7f" + menu.targetName + " \u00a77next joins",
                "\u00a77Taken \u00a7f" + RestoreService.formatTime(snapshot.createdAt())));
    }

    private static ItemStack part(Menu menu, RestoreService.Part part, Material material, String what) {
        boolean on = menu.parts.contains(part);
        // An enabled part shows a green tick, a disabled one a red cross, with the lore naming
        // what a click does.
        return button(material, (on ? "\u00a7a\u2714 " : "\u00a7c\u2718 ") + RestoreService.Part.describe(Set.of(part)),
                what, on ? "\u00a77Restored; click to leave it out" : "\u00a77Left out; click to restore it");
    }

    /** The inventory slot shown in a panel cell. */
    private static int slotOf(int cell) {
        // Worked mapping: cell 5 gives slot 14, cell 30 gives 3, cell 36 gives 75 - 36 = 39, cell
        // 39 gives 36, and cell 40 gives 40; cells 0-40 map to distinct slots 0-40.
        if (cell < 27) return cell + 9;
        if (cell < 36) return cell - 27;
        // 36 helmet (39), 37 chestplate (38), 38 leggings (37), 39 boots (36), 40 offhand (40)
        if (cell < 40) return 75 - cell;
        return 40;
    }

    private void showEnder(Menu menu) {
        menu.screen = Screen.ENDER;
        Inventory inventory = plugin.getServer().createInventory(menu, ENDER_SIZE,
                cut("Ender chest: " + menu.targetName + " " + menu.snapshot.reason()));
        for (int slot = 0; slot < ENDER_CELLS; slot++) {
            if (menu.enderChest[slot] != null) inventory.setItem(slot, menu.enderChest[slot].clone());
        }
        ItemStack filler = GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of());
        // Filler starts one past ENDER_CELLS, leaving cell 27 free for the back button set next.
        for (int slot = ENDER_CELLS + 1; slot < ENDER_SIZE; slot++) inventory.setItem(slot, filler.clone());
        inventory.setItem(ENDER_BACK, button(Material.ARROW, "\u00a7cBack", "\u00a77To the snapshot"));
        show(menu, inventory);
    }

    /** Takes an editor's changes from the open panel into the working copy. */
    private static void capture(Menu menu) {
        // A read-only window cannot change, so nothing is read back.
        if (!menu.editable) return;
        // Only the screen currently shown is read; the list has nothing to capture.
        if (menu.screen == Screen.PANEL) {
            for (int cell = 0; cell < PANEL_CELLS; cell++) {
                // Empty cells and GUI icons become null in the working copy.
                menu.contents[slotOf(cell)] = cloneOrNull(menu.inventory.getItem(cell));
            }
        } else if (menu.screen == Screen.ENDER) {
            for (int slot = 0; slot < ENDER_CELLS; slot++) {
                menu.enderChest[slot] = cloneOrNull(menu.inventory.getItem(slot));
            }
        }
    }

    /**
     * Fresh clones on each call, so the Contents handed to the restore service shares no stacks
     * with the working copy the panel keeps editing.
     */
    private static RestoreService.Contents working(Menu menu) {
        return new RestoreService.Contents(copy(menu.contents, PANEL_CELLS), copy(menu.enderChest, ENDER_CELLS),
                menu.level, menu.progress, menu.held);
    }

    // --- actions --------------------------------------------------------------------------------

    private void restoreNow(Menu menu) {
        // Restoring nothing is ignored; the button's lore already asks for a part.
        if (menu.parts.isEmpty()) return;
        Player viewer = menu.viewer;
        // Copied now, so toggles made while the queue call runs change neither what is queued nor
        // what is logged.
        Set<RestoreService.Part> parts = EnumSet.copyOf(menu.parts);
        SnapshotRepository.Snapshot snapshot = menu.snapshot;
        String describe = RestoreService.Part.describe(parts);
        // An online target is restored at once; an offline one gets a queued restore.
        Player target = plugin.getServer().getPlayer(menu.target);
        if (target == null) {
            // An edited panel is queued as the MANUAL snapshot it would be saved as.
            SnapshotRepository.Snapshot queued = menu.edited
                    ? restore.manual(snapshot, working(menu), viewer.getName()) : snapshot;
            // The callback runs on the server thread, and the viewer may have left by then.
            restore.queue(menu.target, queued, parts, viewer.getName()).whenComplete((ignored, error) ->
                    plugin.getScheduler().runOnServer(() -> {
                        if (error != null) {
                            plugin.logger().warning("Could not queue a restore for " + menu.targetName + ": "
                                    + error.getMessage());
                            if (viewer.isOnline()) send(viewer, Messages.RESTORE_FAILED);
                            return;
                        }
                        plugin.logger().info("[RestoreAudit] " + viewer.getName() + " queued " + describe + " of "
                                + menu.targetName + " from snapshot " + queued.id() + " (" + queued.reason() + ")");
                        if (viewer.isOnline()) send(viewer, Messages.RESTORE_QUEUED,
                                "{player}", menu.targetName, "{parts}", describe);
                    }));
            return;
        }
        // A busy target is refused before any snapshot is taken.
        if (restore.busy(target)) {
            send(viewer, Messages.RESTORE_BUSY, "{player}", target.getName());
            return;
        }
        // What the player has now is kept first, so a wrong restore can itself be undone.
        restore.snapshot(target, "BEFORE RESTORE", viewer.getName());
        // A refused apply is reported with the same busy message.
        if (!restore.apply(target, working(menu), parts)) {
            send(viewer, Messages.RESTORE_BUSY, "{player}", target.getName());
            return;
        }
        plugin.logger().info("[RestoreAudit] " + viewer.getName() + " restored " + describe + " of "
                + target.getName() + " from snapshot " + snapshot.id() + " (" + snapshot.reason()
                + (menu.edited ? ", edited" : "") + ")");
        send(target, Messages.RESTORE_APPLIED, "{parts}", describe, "{reason}", snapshot.reason(),
                "{time}", RestoreService.formatTime(snapshot.createdAt()));
        // Reference comparison: a viewer restoring themselves gets only the first message.
        if (target != viewer) {
            send(viewer, Messages.RESTORE_APPLIED_OTHER, "{player}", target.getName(), "{parts}", describe);
        }
    }

    private void save(Menu menu) {
        Player viewer = menu.viewer;
        // The MANUAL snapshot is built from the working copy on the server thread, then stored
        // through the returned future.
        SnapshotRepository.Snapshot manual = restore.manual(menu.snapshot, working(menu), viewer.getName());
        restore.save(manual).whenComplete((ignored, error) -> plugin.getScheduler().runOnServer(() -> {
            if (error != null) {
                if (viewer.isOnline()) send(viewer, Messages.RESTORE_FAILED);
                return;
            }
            // The log reads menu.snapshot.id() before it is replaced below, so it names the source
            // snapshot.
            plugin.logger().info("[RestoreAudit] " + viewer.getName() + " saved snapshot " + manual.id()
                    + " for " + menu.targetName + " from " + menu.snapshot.id());
            // Later saves and restores start from the saved snapshot.
            menu.snapshot = manual;
            menu.edited = false;
            if (viewer.isOnline()) send(viewer, Messages.RESTORE_SAVED, "{player}", menu.targetName);
        }));
    }

    private void teleport(Menu menu) {
        SnapshotRepository.Snapshot snapshot = menu.snapshot;
        // Looked up by stored name; a world that is not loaded gives null.
        World world = plugin.getServer().getWorld(snapshot.world());
        if (world == null) {
            send(menu.viewer, Messages.WORLD_NOT_FOUND, "{world}", snapshot.world());
            return;
        }
        menu.viewer.closeInventory();
        // No message when the teleport is refused.
        if (menu.viewer.teleport(new Location(world, snapshot.x(), snapshot.y(), snapshot.z(),
                snapshot.yaw(), snapshot.pitch()))) {
            send(menu.viewer, Messages.RESTORE_TELEPORTED);
        }
    }

    // --- events ---------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        // Windows of other holders pass untouched; LOWEST priority runs this first, so later
        // handlers see its cancellation.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        // Raw slots below size belong to the menu window, those from size up to the viewer's own
        // inventory, and negative ones lie outside both.
        int raw = event.getRawSlot();
        int size = menu.inventory.getSize();
        // Zero cells on the list, so no list cell counts as editable.
        int cells = menu.screen == Screen.PANEL ? PANEL_CELLS : menu.screen == Screen.ENDER ? ENDER_CELLS : 0;
        boolean editing = menu.editable && menu.screen != Screen.LIST;
        // Double clicks, which gather matching stacks across the whole view, skip this branch and
        // are cancelled below.
        if (editing && event.getClick() != ClickType.DOUBLE_CLICK) {
            // Left uncancelled, so the server moves the item normally.
            if (raw >= 0 && raw < cells) {
                // An editor moves items in the panel freely; the change is read when it is used.
                menu.edited = true;
                return;
            }
            if (raw >= size) {
                // Plain clicks in the editor's own inventory work as usual.
                if (!event.isShiftClick()) return;
                // Shift-clicks from the editor's own inventory fill item cells only, never buttons.
                event.setCancelled(true);
                ItemStack moving = event.getCurrentItem();
                if (moving == null || moving.getType().isAir()) return;
                // The returned count is treated as what did not fit: placing 40 of a 64 stack
                // leaves 24, put back as a 24 stack.
                int left = PanelMoves.moveInto(menu.inventory, cells, -1, moving);
                ItemStack rest = null;
                if (left > 0) {
                    rest = moving.clone();
                    rest.setAmount(left);
                }
                // A null rest clears the source slot when everything fit.
                event.getView().setItem(raw, rest);
                menu.edited = true;
                return;
            }
        }
        // Everything else is cancelled: buttons, the list, all clicks of non-editors and double
        // clicks.
        event.setCancelled(true);
        if (raw < 0 || raw >= size || event.getClick() == ClickType.DOUBLE_CLICK) return;
        // Acted on after the click event, since the actions open other windows.
        plugin.getScheduler().runOnServer(() -> {
            // The viewer may have closed the window or left before this task runs.
            if (!owns(menu)) return;
            // Runs before every action, so Save, Restore and screen changes all see the latest
            // edits.
            capture(menu);
            switch (menu.screen) {
                case LIST -> clickList(menu, raw);
                case PANEL -> clickPanel(menu, raw);
                case ENDER -> {
                    // The ender chest edits were captured just above, before the panel is rebuilt.
                    if (raw == ENDER_BACK) showPanel(menu);
                }
            }
        });
    }

    private void clickList(Menu menu, int raw) {
        if (raw == LIST_CLOSE) {
            menu.viewer.closeInventory();
        } else if (raw == LIST_PREVIOUS && menu.page > 0) {
            // A page change reloads through open(), which builds a new Menu.
            open(menu.viewer, menu.target, menu.targetName, menu.page - 1);
        } else if (raw == LIST_NEXT && menu.page < menu.pages - 1) {
            open(menu.viewer, menu.target, menu.targetName, menu.page + 1);
        } else if (raw < Math.min(PER_PAGE, menu.rows.size())) {
            openSnapshot(menu, menu.rows.get(raw));
        }
    }

    private void clickPanel(Menu menu, int raw) {
        switch (raw) {
            // Reloads the list at this menu's page into a new Menu; unsaved edits are not carried
            // over.
            case PANEL_BACK -> open(menu.viewer, menu.target, menu.targetName, menu.page);
            case PANEL_INVENTORY -> toggle(menu, RestoreService.Part.INVENTORY);
            case PANEL_ARMOR -> toggle(menu, RestoreService.Part.ARMOR);
            case PANEL_EXPERIENCE -> toggle(menu, RestoreService.Part.EXPERIENCE);
            case PANEL_ENDER -> toggle(menu, RestoreService.Part.ENDER_CHEST);
            case PANEL_OPEN_ENDER -> showEnder(menu);
            case PANEL_TELEPORT -> teleport(menu);
            case PANEL_SAVE -> {
                // Non-editors have no save button, but a click on cell 52 still reaches here and
                // is ignored.
                if (!menu.editable) return;
                // Edit access is checked again, as it may have been taken away while the panel was open.
                if (!menu.viewer.hasPermission(RestoreService.PERMISSION_EDIT)) {
                    send(menu.viewer, Messages.NO_PERMISSION, "{cmd}", "restore");
                    return;
                }
                save(menu);
            }
            case PANEL_RESTORE -> restoreNow(menu);
            default -> {
            }
        }
    }

    private void toggle(Menu menu, RestoreService.Part part) {
        // remove() returns false when the part was absent, and it is then added, so each click
        // flips it.
        if (!menu.parts.remove(part)) menu.parts.add(part);
        // Only the bottom row is redrawn, in the window already open.
        renderButtons(menu, menu.inventory);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        int size = menu.inventory.getSize();
        int cells = menu.screen == Screen.PANEL ? PANEL_CELLS : menu.screen == Screen.ENDER ? ENDER_CELLS : 0;
        boolean editing = menu.editable && menu.screen != Screen.LIST;
        // A drag covers several slots, and one forbidden slot cancels the whole drag.
        for (int raw : event.getRawSlots()) {
            // An editor may drag across item cells and their own inventory; nothing lands on a button.
            if (raw < size && (!editing || raw >= cells)) {
                event.setCancelled(true);
                return;
            }
        }
        // Any drag an editor is allowed counts as an edit, even one that stays in their own
        // inventory.
        if (editing) menu.edited = true;
    }

    /**
     * MONITOR runs last and only does bookkeeping.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // Switching screens opens the next window before this one's close event arrives; only the
        // window the menu still shows ends it.
        if (event.getInventory().getHolder() instanceof Menu menu && event.getInventory() == menu.inventory) {
            open.remove(menu);
        }
    }

    // --- helpers --------------------------------------------------------------------------------

    private void show(Menu menu, Inventory inventory) {
        // Set before opening, so the holder and owns() match the new window, and the previous
        // window's close event no longer matches menu.inventory.
        menu.inventory = inventory;
        menu.viewer.openInventory(inventory);
        // Tracked only when the viewer's top window is now this one, so a window that did not open
        // is not tracked.
        if (owns(menu)) open.add(menu);
    }

    private static boolean owns(Menu menu) {
        // Reference comparison: true only while this exact window is the viewer's top inventory.
        return menu.viewer.isOnline() && menu.inventory != null
                && menu.viewer.getOpenInventory().getTopInventory() == menu.inventory;
    }

    private static String cut(String title) {
        // A 60-character title keeps its first 48 characters.
        return title.length() <= 48 ? title : title.substring(0, 48);
    }

    private static ItemStack[] copy(ItemStack[] items, int size) {
        ItemStack[] out = new ItemStack[size];
        // The result always has length size: longer input is cut and shorter input is padded with
        // null.
        for (int i = 0; i < size && i < items.length; i++) out[i] = cloneOrNull(items[i]);
        return out;
    }

    /**
     * Null and air both come back as null.
     */
    @Nullable
    private static ItemStack cloneOrNull(@Nullable ItemStack stack) {
        // Chrome never counts as an item of the snapshot.
        return stack == null || stack.getType().isAir() || GuiIcons.isIcon(stack) ? null : stack.clone();
    }

    private static ItemStack button(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // No lore sets null rather than an empty list.
            meta.setLore(lore.length == 0 ? null : List.of(lore));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private void send(Player player, Messages message, String... replacements) {
        // Every call here passes replacements as placeholder and value pairs, such as "{player}"
        // then a name.
        plugin.getMessageManager().send(player, message, replacements);
    }
}
