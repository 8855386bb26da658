package codes.castled.allium.creative.manage;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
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
 * The {@code /creativemanager} menus: a paged list of groups and players, and per holder a menu of
 * every {@link CreativeFlag} showing whether it applies and why. A left click on a flag gives it
 * (or removes it when set here), a right click removes it; writes go through {@link CreativeAccess}.
 *
 * <p>Both menus are read-only displays: nothing in them can be taken or moved.
 */
public final class CreativeManageMenus implements Listener {

    /** Which holders the list menu shows. */
    public enum Filter {
        ALL("Groups and players"),
        PLAYERS("Players, online and offline"),
        ONLINE("Players online"),
        GROUPS("Groups");

        private final String label;

        Filter(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** The filter the list's filter button switches to. */
        Filter next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Where the flag menu's back button leads: the list as it was. */
    public record Back(Filter filter, int page) {
    }

    /** Entries fill the first five rows; the last row holds the buttons. */
    private static final int SIZE = 54;
    private static final int PER_PAGE = 45;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREVIOUS = 48;
    private static final int SLOT_MIDDLE = 49;
    private static final int SLOT_NEXT = 50;
    private static final int SLOT_CLOSE = 53;

    private enum Kind { LIST, FLAGS }

    private static final class Menu implements InventoryHolder {
        private final Player viewer;
        private final Kind kind;
        private Inventory inventory;
        private int page;
        // list menu
        private Filter filter;
        private final List<CreativeHolder> shown = new ArrayList<>();
        // flag menu
        private CreativeHolder holder;
        private Back back;
        private Map<CreativeFlag, FlagValue> values;
        private final List<CreativeFlag> flags = new ArrayList<>();
        /** Set while a write runs, so a second click can't race the first. */
        private boolean writing;

        Menu(Player viewer, Kind kind) {
            this.viewer = viewer;
            this.kind = kind;
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final PluginStart plugin;
    private final CreativeAccess access;
    private final Set<Menu> open = ConcurrentHashMap.newKeySet();

    public CreativeManageMenus(PluginStart plugin, CreativeAccess access) {
        this.plugin = plugin;
        this.access = access;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void disable() {
        HandlerList.unregisterAll(this);
        // A copy, since closing fires the close event that removes the menu from the set.
        for (Menu menu : List.copyOf(open)) {
            if (menu.viewer.getOpenInventory().getTopInventory() == menu.inventory) {
                menu.viewer.closeInventory();
            }
        }
        open.clear();
    }

    // --- list -----------------------------------------------------------------------------------

    /** Opens the holder list on {@code page} (0-based, clamped). */
    public void openList(Player viewer, Filter filter, int page) {
        Menu menu = new Menu(viewer, Kind.LIST);
        menu.filter = filter == null ? Filter.ALL : filter;
        List<CreativeHolder> holders = holders(viewer, menu.filter);
        int pages = pages(holders.size());
        menu.page = Math.max(0, Math.min(page, pages - 1));
        menu.inventory = plugin.getServer().createInventory(menu, SIZE,
                "Creative: " + menu.filter.label() + " " + (menu.page + 1) + "/" + pages);
        int from = menu.page * PER_PAGE;
        for (int i = from; i < Math.min(holders.size(), from + PER_PAGE); i++) {
            CreativeHolder holder = holders.get(i);
            menu.shown.add(holder);
            menu.inventory.setItem(i - from, entry(viewer, holder));
        }
        if (menu.page > 0) menu.inventory.setItem(SLOT_PREVIOUS, button(Material.ARROW, "\u00a7ePrevious page"));
        if (menu.page < pages - 1) menu.inventory.setItem(SLOT_NEXT, button(Material.ARROW, "\u00a7eNext page"));
        menu.inventory.setItem(SLOT_MIDDLE, button(Material.HOPPER, "\u00a7fShowing: " + menu.filter.label(),
                "\u00a77Backend: \u00a7f" + access.backend().name(),
                "\u00a7eClick to show: " + menu.filter.next().label()));
        menu.inventory.setItem(SLOT_CLOSE, button(Material.BARRIER, "\u00a7cClose"));
        show(menu);
    }

    /**
     * Groups as the backend lists them, then players by name: those online the viewer can see
     * first, then everyone else the server has seen. A vanished player is listed among the
     * offline ones, so the list does not give them away.
     */
    private List<CreativeHolder> holders(Player viewer, Filter filter) {
        List<CreativeHolder> out = new ArrayList<>();
        if (filter == Filter.ALL || filter == Filter.GROUPS) {
            for (String group : access.backend().groups()) out.add(CreativeHolder.group(group));
        }
        if (filter == Filter.GROUPS) return out;
        Comparator<CreativeHolder> byName = Comparator.comparing(h -> h.name().toLowerCase(Locale.ROOT));
        List<CreativeHolder> online = new ArrayList<>();
        Set<UUID> listed = new HashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!PlayerNameVisibility.canSeeTarget(viewer, player)) continue;
            online.add(CreativeHolder.player(player.getUniqueId(), player.getName()));
            listed.add(player.getUniqueId());
        }
        online.sort(byName);
        out.addAll(online);
        if (filter == Filter.ONLINE) return out;
        List<CreativeHolder> offline = new ArrayList<>();
        for (OfflinePlayer player : plugin.getServer().getOfflinePlayers()) {
            if (player.getName() == null || !listed.add(player.getUniqueId())) continue;
            offline.add(CreativeHolder.player(player.getUniqueId(), player.getName()));
        }
        offline.sort(byName);
        out.addAll(offline);
        return out;
    }

    private ItemStack entry(Player viewer, CreativeHolder holder) {
        if (holder.isGroup()) {
            return button(Material.BOOKSHELF, "\u00a7b" + holder.name(), "\u00a77Permission group",
                    "\u00a7eClick to edit its creative flags");
        }
        Player online = plugin.getServer().getPlayer(holder.uuid());
        boolean seen = online != null && PlayerNameVisibility.canSeeTarget(viewer, online);
        ItemStack head = button(Material.PLAYER_HEAD, "\u00a7f" + holder.name(),
                seen ? "\u00a7aOnline \u00a77in " + online.getGameMode().name().toLowerCase(Locale.ROOT)
                        : "\u00a77Offline",
                "\u00a7eClick to edit their creative flags");
        if (head.getItemMeta() instanceof SkullMeta meta) {
            try {
                meta.setOwnerProfile(seen ? online.getPlayerProfile()
                        : plugin.getServer().createPlayerProfile(holder.uuid(), holder.name()));
                head.setItemMeta(meta);
            } catch (RuntimeException ignored) {
                // a plain head is shown
            }
        }
        return head;
    }

    // --- flags ----------------------------------------------------------------------------------

    /**
     * Reads the holder's flags and opens their menu on {@code page}; {@code back}, when given, is the
     * list the back button returns to.
     */
    public void openFlags(Player viewer, CreativeHolder holder, @Nullable Back back, int page) {
        access.read(holder, (values, error) -> {
            // The read completes later; the viewer may have left meanwhile.
            if (!viewer.isOnline()) return;
            if (error != null) {
                failed(viewer, holder, error);
                return;
            }
            Menu menu = new Menu(viewer, Kind.FLAGS);
            menu.holder = holder;
            menu.back = back;
            menu.values = values;
            int pages = pages(CreativeFlag.values().length);
            menu.page = Math.max(0, Math.min(page, pages - 1));
            menu.inventory = plugin.getServer().createInventory(menu, SIZE, title(holder));
            renderFlags(menu);
            show(menu);
        });
    }

    private static String title(CreativeHolder holder) {
        String title = "Creative flags: " + holder.name();
        return title.length() <= 48 ? title : title.substring(0, 48);
    }

    private void renderFlags(Menu menu) {
        menu.inventory.clear();
        menu.flags.clear();
        PermissionBackend backend = access.backend();
        CreativeFlag[] all = CreativeFlag.values();
        int from = menu.page * PER_PAGE;
        for (int i = from; i < Math.min(all.length, from + PER_PAGE); i++) {
            menu.flags.add(all[i]);
            menu.inventory.setItem(i - from, flagItem(all[i], menu.values.get(all[i]), backend.canWrite()));
        }
        int pages = pages(all.length);
        if (menu.back != null) menu.inventory.setItem(SLOT_BACK, button(Material.ARROW, "\u00a7cBack",
                "\u00a77To the list: " + menu.back.filter().label()));
        if (menu.page > 0) menu.inventory.setItem(SLOT_PREVIOUS, button(Material.ARROW, "\u00a7ePrevious page"));
        if (menu.page < pages - 1) menu.inventory.setItem(SLOT_NEXT, button(Material.ARROW, "\u00a7eNext page"));
        menu.inventory.setItem(SLOT_MIDDLE, button(menu.holder.isGroup() ? Material.BOOKSHELF : Material.PLAYER_HEAD,
                "\u00a7f" + menu.holder.describe(),
                "\u00a77Backend: \u00a7f" + backend.name(),
                backend.canWrite() ? "\u00a77Left click gives a flag, or removes it when set here"
                        : "\u00a78Changing flags needs LuckPerms, or Vault",
                backend.canWrite() ? "\u00a77Right click removes it" : "\u00a78with a permissions plugin"));
        menu.inventory.setItem(SLOT_CLOSE, button(Material.BARRIER, "\u00a7cClose"));
    }

    private static ItemStack flagItem(CreativeFlag flag, FlagValue value, boolean writable) {
        boolean applies = Boolean.TRUE.equals(value.effective());
        List<String> lore = new ArrayList<>();
        lore.add("\u00a77" + flag.description());
        lore.add("\u00a78" + flag.node());
        lore.add("");
        lore.add("\u00a77Applies: " + ChatColor.translateAlternateColorCodes('&', value.describeEffective()));
        if (value.setKnown()) {
            lore.add("\u00a77Set here: " + (value.set() == null ? "\u00a77no"
                    : value.set() ? "\u00a7atrue" : "\u00a7cfalse"));
        }
        if (writable) {
            lore.add("");
            lore.add(give(value) ? "\u00a7eLeft click to give" : "\u00a7eLeft click to remove");
        }
        return button(flag.icon(), (applies ? "\u00a7a" : "\u00a7c") + flag.key(), lore.toArray(String[]::new));
    }

    /** A left click gives the flag unless it is already true here (or, unknown where, applies). */
    private static boolean give(FlagValue value) {
        return value.setKnown() ? !Boolean.TRUE.equals(value.set()) : !Boolean.TRUE.equals(value.effective());
    }

    private void change(Menu menu, CreativeFlag flag, boolean give) {
        Player viewer = menu.viewer;
        if (!access.backend().canWrite()) {
            send(viewer, Messages.CREATIVE_MANAGE_UNAVAILABLE);
            return;
        }
        FlagValue current = menu.values.get(flag);
        // The same refusals as the command: nothing to give or nothing of its own to remove.
        if (current.setKnown() && give && Boolean.TRUE.equals(current.set())) {
            send(viewer, Messages.CREATIVE_MANAGE_ALREADY, "{holder}", menu.holder.describe(), "{flag}", flag.key());
            return;
        }
        if (current.setKnown() && !give && current.set() == null) {
            send(viewer, Messages.CREATIVE_MANAGE_NOT_SET, "{holder}", menu.holder.describe(), "{flag}", flag.key());
            return;
        }
        menu.writing = true;
        access.write(viewer, menu.holder, flag, give, failure -> {
            menu.writing = false;
            if (failure != null) {
                failed(viewer, menu.holder, failure);
            } else {
                send(viewer, give ? Messages.CREATIVE_MANAGE_ADDED : Messages.CREATIVE_MANAGE_REMOVED,
                        "{flag}", flag.key(), "{holder}", menu.holder.describe());
            }
            refresh(menu);
        });
    }

    /** Reads the flags again and redraws the menu if it is still the one the viewer has open. */
    private void refresh(Menu menu) {
        access.read(menu.holder, (values, error) -> {
            if (!owns(menu)) return;
            if (error != null) {
                failed(menu.viewer, menu.holder, error);
                return;
            }
            menu.values = values;
            renderFlags(menu);
        });
    }

    private void failed(Player viewer, CreativeHolder holder, Throwable error) {
        // The same replies as the command gives for the same failures.
        if (error instanceof IllegalArgumentException && holder.isGroup()) {
            send(viewer, Messages.CREATIVE_MANAGE_UNKNOWN_GROUP, "{group}", holder.name());
        } else if (error instanceof UnsupportedOperationException) {
            send(viewer, Messages.CREATIVE_MANAGE_UNAVAILABLE);
        } else {
            send(viewer, Messages.CREATIVE_MANAGE_FAILED,
                    "{holder}", holder.describe(), "{reason}", String.valueOf(error.getMessage()));
        }
    }

    // --- events ---------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        // Nothing in these menus moves, and nothing moves into them.
        event.setCancelled(true);
        int raw = event.getRawSlot();
        if (raw < 0 || raw >= SIZE || event.getClick() == ClickType.DOUBLE_CLICK) return;
        boolean right = event.getClick().isRightClick();
        // Acted on after the click event, since the actions open other windows.
        plugin.getScheduler().runOnServer(() -> {
            if (!owns(menu)) return;
            // The command checks this when the menu opens; a revoked permission stops the menu.
            if (!menu.viewer.hasPermission(CreativeAccess.PERMISSION_MANAGE)) {
                send(menu.viewer, Messages.NO_PERMISSION, "{cmd}", "creativemanager");
                menu.viewer.closeInventory();
                return;
            }
            if (raw == SLOT_CLOSE) {
                menu.viewer.closeInventory();
            } else if (menu.kind == Kind.LIST) {
                clickList(menu, raw);
            } else {
                clickFlags(menu, raw, right);
            }
        });
    }

    private void clickList(Menu menu, int raw) {
        if (raw == SLOT_PREVIOUS && menu.page > 0) {
            openList(menu.viewer, menu.filter, menu.page - 1);
        } else if (raw == SLOT_NEXT) {
            openList(menu.viewer, menu.filter, menu.page + 1);
        } else if (raw == SLOT_MIDDLE) {
            openList(menu.viewer, menu.filter.next(), 0);
        } else if (raw < menu.shown.size()) {
            openFlags(menu.viewer, menu.shown.get(raw), new Back(menu.filter, menu.page), 0);
        }
    }

    private void clickFlags(Menu menu, int raw, boolean right) {
        if (raw == SLOT_BACK && menu.back != null) {
            openList(menu.viewer, menu.back.filter(), menu.back.page());
        } else if (raw == SLOT_PREVIOUS && menu.page > 0) {
            menu.page--;
            renderFlags(menu);
        } else if (raw == SLOT_NEXT && menu.page < pages(CreativeFlag.values().length) - 1) {
            menu.page++;
            renderFlags(menu);
        } else if (raw < menu.flags.size() && !menu.writing) {
            CreativeFlag flag = menu.flags.get(raw);
            change(menu, flag, !right && give(menu.values.get(flag)));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu) open.remove(menu);
    }

    // --- helpers --------------------------------------------------------------------------------

    private void show(Menu menu) {
        menu.viewer.openInventory(menu.inventory);
        if (owns(menu)) open.add(menu);
    }

    private static boolean owns(Menu menu) {
        return menu.viewer.isOnline() && menu.viewer.getOpenInventory().getTopInventory() == menu.inventory;
    }

    private static int pages(int entries) {
        return Math.max(1, (entries + PER_PAGE - 1) / PER_PAGE);
    }

    private static ItemStack button(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore.length == 0 ? null : List.of(lore));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private void send(Player viewer, Messages message, String... replacements) {
        plugin.getMessageManager().send(viewer, message, replacements);
    }
}
