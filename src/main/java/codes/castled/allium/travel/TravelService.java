/*
 * Stores and applies per-player homes and shared warps: commands check module flags and
 * permissions on the server thread, queue SQL work on the `io` executor, and return to the server
 * thread through `server` to use the results. Each online player has a Session with a cached
 * immutable home map, per-name revisions, a busy flag that admits one storage operation at a time,
 * and a pending overwrite confirmation; `same` rejects sessions whose player has left or been
 * replaced. Warps share one cached map with per-name revisions and epochs, and `invalidate` bumps
 * an epoch so earlier in-flight reads and `loadWarps` refreshes leave that name alone. Writes
 * carry the revision read just before them, and STALE, MISSING or EXISTS results are reported
 * rather than applied. Successful writes are read back before the cache changes. `enable` must run
 * before commands are served, and `disable` stops callbacks and drains the executor.
 */
package codes.castled.allium.travel;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.teleport.TeleportService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

public final class TravelService implements Listener {
    /**
     * Grants `/home bed`, the "bed" completion and bed entry in `/homes`, and the fallback from a
     * missing "home" to the respawn point in `use`.
     */
    public static final String PERMISSION_BED = "allium.home.bed";
    // Node for using /home on other players. /home <player> does nothing
    // without BOTH this node and the /home base permission.
    public static final String PERMISSION_HOME_OTHERS = "allium.home.others";
    // Gates the /homes <player> list command; independent from allium.homes,
    // which only grants listing your own homes.
    public static final String PERMISSION_HOME_OTHERS_BED_NOTE_UNUSED = null == null ? "" : "";
    public static final String PERMISSION_HOMES_OTHERS = "allium.homes.others";
    // Grants `/home <player> bed` (teleport to their current respawn point).
    // allium.home.others alone only reaches named homes; saving a home with
    // the name "bed" is refused everywhere.
    public static final String PERMISSION_HOME_OTHERS_BED = "allium.home.others.bed";
    /**
     * Checked twice by `deleteOther`, before the owner is resolved and again after the home is
     * read. It also enables owner-prefixed completions in the delhome context.
     */
    public static final String PERMISSION_DELHOME_OTHERS = "allium.delhome.others";
    /**
     * Checked twice by `renameOther`, before the owner is resolved and again after the home is
     * read. It also enables owner-prefixed completions in the renamehome context.
     */
    public static final String PERMISSION_RENAMEHOME_OTHERS = "allium.renamehome.others";
    /**
     * `warpOther` requires this node together with `allium.warp`.
     */
    public static final String PERMISSION_WARP_OTHERS = "allium.warp.others";
    /**
     * Lets a sender run `warpInfo`. A holder without `allium.warp` gets every loaded warp name in
     * completion, whether or not they could use it.
     */
    public static final String PERMISSION_WARPINFO = "allium.warpinfo";
    /**
     * `sethomesAdmin` accepts this node or `allium.admin`.
     */
    public static final String PERMISSION_SETHOMES = "allium.sethomes";

    /**
     * Checked in `onDaytimeBedClick` before the respawn point is moved to a clicked bed.
     */
    public static final String PERMISSION_SETHOME_BED = "allium.sethome.bed";
    // Points the compass at a stored home; also requires the
    // homes.compass-towards-home-perm setting.
    public static final String PERMISSION_HOME_COMPASS = "allium.home.compass";
    /**
     * Reserved name: `set`, `rename` and `renameOther` refuse it for homes, and `use`/`useOther`
     * route it to respawn-point teleports instead of storage.
     */
    public static final String BED = "bed";
    /**
     * One live service per plugin instance. Weak keys let a discarded plugin object be collected,
     * and `enable` refuses to replace a previous owner until that owner is closed and its executor
     * has terminated.
     */
    private static final Map<PluginStart, TravelService> OWNERS = new WeakHashMap<>();
    private final PluginStart plugin;
    private final TravelRepository repository;
    private final TeleportService teleports;
    /**
     * Every repository call runs here. Results come back through `server`, so session and warp
     * state is only touched on the server thread.
     */
    private final ThreadPoolExecutor io;
    /**
     * Read once at construction; `reloadSettings` does not change the module switches.
     */
    private final boolean homesEnabled;
    private final boolean warpsEnabled;
    /**
     * One entry per online UUID. `join` replaces it, so callbacks holding the old Session fail
     * `same`. `onQuit` removes it only for the matching Player object.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Always an immutable map that is replaced whole on every change, so any code iterating it
     * never sees a partial update.
     */
    private Map<String, SavedLocation> warps = Map.of();
    /**
     * Storage revision last seen for each cached warp. `use` compares it before teleporting, and
     * `invalidate` drops it before writes.
     */
    private final Map<String, Long> warpRevisions = new HashMap<>();
    /**
     * Per-name counter bumped by `invalidate`. `readEntry` and `loadWarps` take a snapshot of it,
     * and the result for any name whose counter has moved in the meantime is discarded or kept
     * from cache.
     */
    private final Map<String, Long> warpEpochs = new HashMap<>();
    /**
     * Warp names whose `allium.warps.<name>` node already existed with a non-false default.
     * `access` denies these whatever the player holds.
     */
    private final Set<String> blockedPermissions = new HashSet<>();
    /**
     * Replaced only by a `Settings.read` that succeeds. An invalid config leaves the previous
     * value in place.
     */
    private Settings settings;
    /**
     * False until the first `loadWarps` succeeds, and again after a failed warp write. Warp
     * commands answer TRAVEL_LOADING while it is false.
     */
    private boolean warpsLoaded;
    /**
     * Set first in `disable`; `server`, `same`, `load`, `loadWarps` and `retry` all stop once it
     * is true.
     */
    private boolean closed;
    /**
     * Incremented by each successful reload. `set` compares it so that a confirmation prompt built
     * under older settings is not issued.
     */
    private long settingsEpoch;

    /**
     * `Settings.read` throws IllegalArgumentException on invalid config, and here, unlike in
     * `reloadSettings`, nothing catches it, so construction fails.
     */
    public TravelService(PluginStart plugin, TravelRepository repository, TeleportService teleports, ThreadPoolExecutor io) {
        this.plugin = plugin;
        this.repository = repository;
        this.teleports = teleports;
        this.io = io;
        // The settings are read before the module switches, so a malformed `homes` or `warps`
        // section stops construction even when that module is switched off.
        this.settings = Settings.read(plugin);
        this.homesEnabled = plugin.getConfig().getBoolean("modules.homes", true);
        this.warpsEnabled = plugin.getConfig().getBoolean("modules.warps", true);
    }

    public void enable() {
        synchronized (OWNERS) {
            TravelService previous = OWNERS.get(plugin);
            // The guard applies only to a different earlier instance, and only while it is still
            // open or its executor still has work. Enabling the same instance twice passes.
            if (previous != null && previous != this && (!previous.closed || !previous.io.isTerminated())) {
                throw new IllegalStateException("Previous travel storage has not drained");
            }
            OWNERS.put(plugin, this);
        }
        // Listeners are registered before the loop below. Players already online at enable time
        // get a session through `join`, because no join event will fire for them.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadWarps(0);
        for (Player player : plugin.getServer().getOnlinePlayers()) join(player);
    }

    public void disable() {
        // This is set before anything else so that callbacks already scheduled through `server`,
        // and pending retries, become no-ops during shutdown.
        closed = true;
        HandlerList.unregisterAll(this);
        // With the map empty, `same` is false for every session, so late results are ignored.
        sessions.clear();
        io.shutdown();
        try {
            // Waits at most three seconds for queued SQL to finish. On timeout it logs how many
            // tasks are still queued instead of blocking shutdown further.
            if (!io.awaitTermination(3L, TimeUnit.SECONDS)) plugin.logger().severe("Travel shutdown timed out; outstanding SQL tasks=" + io.getQueue().size());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public boolean reloadSettings() {
        try {
            // On failure the assignment never happens, so the old settings, epoch and
            // confirmations stay as they were and the method returns false.
            settings = Settings.read(plugin);
            settingsEpoch++;
            sessions.values().forEach(session -> {
                // Pending overwrite prompts were timed under the old confirmation settings, so
                // they are dropped. The compass is re-aimed because the compass setting may have
                // changed.
                session.confirmation = null;
                updateCompass(session);
            });
            return true;
        } catch (IllegalArgumentException invalid) {
            plugin.logger().warning("Kept previous travel settings: " + invalid.getMessage());
            return false;
        }
    }

    /**
     * Uses only the cached home named "home". It returns null when the session is not loaded,
     * belongs to another Player object, lacks that home, or when that home's world is not loaded.
     */
    public org.bukkit.Location respawnHome(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.player != player || !session.loaded) return null;
        SavedLocation home = session.homes.get("home");
        return home == null ? null : location(home);
    }

    public boolean ready(UUID player) {
        Session session = sessions.get(player);
        return session != null && same(session) && session.loaded;
    }

    /**
     * True from `admit` until the matching `query` callback (or an early-return path) clears the
     * flag.
     */
    public boolean pending(UUID player) {
        Session session = sessions.get(player);
        return session != null && session.busy;
    }

    public boolean warpsReady() {
        return warpsLoaded;
    }

    /**
     * Returns -1 rather than 0 when no current loaded session exists, so callers can tell
     * "unknown" from "no homes".
     */
    public int homeCount(UUID player) {
        Session session = sessions.get(player);
        return session != null && same(session) && session.loaded ? session.homes.size() : -1;
    }

    /**
     * Collects numeric grants from effective permissions and hands them with the configured base
     * to `HomePolicy.maximum`. For example, nodes `allium.sethome.3` and
     * `allium.sethome.multiple.5` give grants [3, 5].
     */
    public int permissionLimit(Player player) {
        if (player.hasPermission("allium.sethome.unlimited") || player.hasPermission("allium.sethome.*")) {
            // 1000 is the value `formatHomeLimit` shows as "unlimited".
            return 1000;
        }
        List<Integer> grants = new ArrayList<>();
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            // An attachment must be set true and still resolve as held, so negated or overridden
            // nodes add no grant.
            if (permission.getValue() && player.hasPermission(permission.getPermission())) {
                String node = permission.getPermission().toLowerCase(Locale.ROOT);
                String suffix = null;
                if (node.startsWith("allium.sethome.multiple.")) {
                    suffix = node.substring("allium.sethome.multiple.".length());
                } else if (node.startsWith("allium.sethome.")) {
                    suffix = node.substring("allium.sethome.".length());
                }
                // Only one to nine digits are accepted. `allium.sethome.bed` or
                // `allium.sethome.unlimited` yield non-numeric suffixes and are skipped, and nine
                // digits always fit in an int.
                if (suffix == null || !suffix.matches("[0-9]{1,9}")) {
                    continue;
                }
                try {
                    grants.add(Integer.parseInt(suffix));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return HomePolicy.maximum(settings.base(), grants, 0);
    }

    /**
     * Takes the largest of the permission limit, the configured staff override and the stored
     * override (each -1 when absent), then passes it to `HomePolicy.bounded`. For example,
     * permission 3, no configured entry and stored 10 give max(3, max(-1, 10)) = 10.
     */
    public int limit(Player player) {
        int permission = permissionLimit(player);
        int configured = settings.overrides().getOrDefault(player.getUniqueId(), -1);
        Session session = sessions.get(player.getUniqueId());
        // The stored override is used only when the session is current. Otherwise it counts as -1.
        int database = session != null && same(session) ? session.dbOverride : -1;
        return HomePolicy.bounded(Math.max(permission, Math.max(configured, database)));
    }

    public List<String> completeHomes(Player player) {
        return completeHomes(player, "");
    }

    public List<String> completeWarps(Player player) {
        return completeWarps(player, "");
    }

    public List<String> completeHomes(Player player, String prefix) {
        // Defaults to the plain /home context.
        return completeHomes(player, prefix, "home");
    }

    /**
     * Works in two modes. Input such as "Steve:ba" lists the online owner Steve's cached homes as
     * "Steve:base". Plain input lists the caller's own homes, then "bed", then "Name:" prefixes
     * for visible online players when the caller has the staff node. Results are capped at 50.
     */
    public List<String> completeHomes(Player player, String prefix, String command) {
        Session session = sessions.get(player.getUniqueId());
        if (!homesEnabled || session == null || !same(session) || !session.loaded) return List.of();
        String lower = prefix.toLowerCase(Locale.ROOT);
        boolean home = command.equals("home");
        // Only the home, delhome and renamehome contexts have a staff node. Any other command
        // string leaves `others` null, so no owner completions are offered.
        String others = home ? PERMISSION_HOME_OTHERS : command.equals("delhome") ? PERMISSION_DELHOME_OTHERS
                : command.equals("renamehome") ? PERMISSION_RENAMEHOME_OTHERS : null;
        boolean staff = others != null && player.hasPermission(others);
        int colon = lower.indexOf(':');
        if (colon >= 0) {
            if (!staff) return List.of();
            // The owner is looked up with the original-case text before the colon. Only an exact
            // online match with a current loaded session yields suggestions.
            Player owner = plugin.getServer().getPlayerExact(prefix.substring(0, colon));
            if (owner == null || owner == player || !PlayerNameVisibility.canSee(player, owner)) return List.of();
            Session ownerSession = sessions.get(owner.getUniqueId());
            if (ownerSession == null || !same(ownerSession) || !ownerSession.loaded) return List.of();
            TreeSet<String> names = new TreeSet<>(ownerSession.homes.keySet());
            // The owner's "bed" is offered only in the home context, because only `/home <player>
            // bed` exists.
            if (home && player.hasPermission(PERMISSION_HOME_OTHERS_BED)) names.add("bed");
            String rest = lower.substring(colon + 1);
            // Suggestions carry the owner's actual name casing with the lowercased remainder
            // filter. For example, "steve:B" matches homes starting with "b".
            return names.stream().filter(name -> name.startsWith(rest)).limit(50).map(name -> owner.getName() + ":" + name).toList();
        }
        ArrayList<String> suggestions = new ArrayList<>();
        TreeSet<String> names = new TreeSet<>(session.homes.keySet());
        if (home && player.hasPermission(PERMISSION_BED)) names.add(BED);
        // `names` is a TreeSet, so the caller's own homes come first in sorted order and the
        // player prefixes follow. The 50 cap at the end can cut off player prefixes first.
        names.stream().filter(name -> name.startsWith(lower)).forEach(suggestions::add);
        if (staff) {
            plugin.getServer().getOnlinePlayers().stream()
                .filter(online -> online != player && PlayerNameVisibility.canSee(player, online) && online.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .map(online -> online.getName() + ":").sorted().forEach(suggestions::add);
        }
        return suggestions.stream().limit(50).toList();
    }

    public List<String> completeWarps(Player player, String prefix) {
        // Warp completion is empty unless the warps module is on, warps have loaded, and the
        // player holds `allium.warp` or the warpinfo node.
        if (!warpsEnabled || !warpsLoaded || (!player.hasPermission("allium.warp") && !player.hasPermission(PERMISSION_WARPINFO))) return List.of();
        // Info-only holders see every cached warp name. Players with `allium.warp` see only warps
        // that pass `access`.
        boolean infoOnly = !player.hasPermission("allium.warp") && player.hasPermission(PERMISSION_WARPINFO);
        return warps.keySet().stream().filter(name -> (infoOnly || access(player, name)) && name.startsWith(prefix.toLowerCase(Locale.ROOT))).sorted().limit(50).toList();
    }

    /**
     * Checks run in order: module, permission, loaded state, then name validity. This ordering
     * decides which single message a sender gets.
     */
    public void warpInfo(CommandSender sender, String raw) {
        if (!warpsEnabled) { send(sender, Messages.MODULE_DISABLED); return; }
        if (!sender.hasPermission(PERMISSION_WARPINFO)) { send(sender, Messages.NO_PERMISSION); return; }
        if (!warpsLoaded) { send(sender, Messages.TRAVEL_LOADING); return; }
        String name;
        try { name = TravelNames.normalize(raw); } catch (IllegalArgumentException invalid) { send(sender, Messages.TRAVEL_NAME_INVALID); return; }
        SavedLocation warp = warps.get(name);
        if (warp == null) { send(sender, Messages.WARP_NOT_FOUND, "{name}", name); return; }
        // Reports the cached warp without a fresh storage read.
        send(sender, Messages.WARP_INFO, "{name}", name, "{world}", warp.worldName(),
            "{x}", String.format(Locale.ROOT, "%.1f", warp.x()), "{y}", String.format(Locale.ROOT, "%.1f", warp.y()), "{z}", String.format(Locale.ROOT, "%.1f", warp.z()),
            "{yaw}", String.format(Locale.ROOT, "%.1f", warp.yaw()), "{pitch}", String.format(Locale.ROOT, "%.1f", warp.pitch()),
            "{permission}", "allium.warps." + name);
    }

    /**
     * Sends a target player to a warp. A Player actor must pass `access` for the warp, and a
     * missing grant is reported as WARP_NOT_FOUND, just like an absent warp. Non-player senders
     * skip the per-warp check.
     */
    public void warpOther(CommandSender actor, String rawWarp, String targetName) {
        if (!warpsEnabled) {
            send(actor, Messages.MODULE_DISABLED);
            return;
        }
        if (!actor.hasPermission("allium.warp") || !actor.hasPermission(PERMISSION_WARP_OTHERS)) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        if (!warpsLoaded) {
            send(actor, Messages.TRAVEL_LOADING);
            return;
        }
        String name;
        try {
            name = TravelNames.normalize(rawWarp);
        } catch (IllegalArgumentException invalid) {
            send(actor, Messages.TRAVEL_NAME_INVALID);
            return;
        }
        // The actor's per-warp grant is tested before the map lookup, so a warp the actor cannot
        // use looks the same as one that does not exist.
        if (actor instanceof Player afterReload && !access(afterReload, name)) {
            send(actor, Messages.WARP_NOT_FOUND, "{name}", name);
            return;
        }
        SavedLocation warp = warps.get(name);
        if (warp == null) {
            send(actor, Messages.WARP_NOT_FOUND, "{name}", name);
            return;
        }
        Player target = teleports.find(actor, targetName);
        if (target == null) {
            send(actor, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(targetName));
            return;
        }
        // Sending yourself goes through the normal `use` path, with its session, busy flag and
        // fresh storage read, instead of a forced move.
        if (target == actor) {
            use(target, name, true);
            return;
        }
        Location destination;
        // `location` returns null when the warp's world is not loaded, which is reported as an
        // unsafe teleport.
        if ((destination = location(warp)) == null) {
            send(actor, Messages.TELEPORT_UNSAFE);
            return;
        }
        // Uses the cached warp location directly, with no storage read and no busy flag.
        teleports.forceLocation(actor, target, destination, "warp");
        send(actor, Messages.WARP_OTHER, "{player}", target.getName(), "{name}", name);
    }

    /**
     * Renames the caller's own home in up to three storage steps: read the old entry, rename with
     * its revision, then read back the new entry. `query` clears the busy flag before each
     * callback, so every chained step calls `admit` again.
     */
    public void rename(Player player, String rawOld, String rawNew) {
        if (!permission(player, "renamehome")) return;
        String oldName = name(player, rawOld);
        if (oldName == null) return;
        String newName = name(player, rawNew);
        if (newName == null) return;
        // "bed" can be neither the source nor the target, because it names the respawn point
        // rather than a stored home.
        if (oldName.equals(BED) || newName.equals(BED)) {
            send(player, Messages.HOME_BED_RESERVED);
            return;
        }
        if (oldName.equals(newName)) {
            send(player, Messages.HOME_EXISTS, "{name}", newName);
            return;
        }
        Session session = session(player);
        // Claims the session's single storage slot. If another operation is running, `admit`
        // reports TRAVEL_BUSY and nothing is queued.
        if (session == null || !admit(session)) return;
        session.confirmation = null;
        readEntry(session, oldName, false, found -> {
            if (found.isEmpty()) {
                // Storage has no such home, so any stale cache entry for it is dropped before
                // reporting.
                forget(session, oldName, false);
                notFound(player, oldName, false);
                return;
            }
            // Permission is checked again after the asynchronous read, because it may have been
            // revoked while the read ran.
            if (!permission(player, "renamehome") || !admit(session)) return;
            long revision = found.get().revision();
            // The revision from the read is passed along, so a home changed in between comes back
            // as a non-UPDATED result instead of being renamed.
            query(session, () -> repository.renameHome(player.getUniqueId(), oldName, newName, revision), result -> {
                switch (result) {
                    case EXISTS -> send(player, Messages.HOME_EXISTS, "{name}", newName);
                    case MISSING -> { forget(session, oldName, false); notFound(player, oldName, false); }
                    case UPDATED -> {
                        if (!admit(session)) return;
                        // The renamed home is read back rather than copied from the old cache
                        // entry, so the cached location and revision match storage.
                        readEntry(session, newName, false, renamed -> {
                            forget(session, oldName, false);
                            if (renamed.isPresent()) {
                                remember(session, renamed.get(), false);
                                send(player, Messages.HOME_RENAMED, "{old}", oldName, "{name}", newName);
                            } else send(player, Messages.TRAVEL_CHANGED);
                        });
                    }
                    // Any other result, such as STALE, means the home changed after the read.
                    default -> send(player, Messages.TRAVEL_CHANGED);
                }
            });
        });
    }

    /**
     * Staff rename of another player's home. The rename is issued with the
     * revision read just before, so a home changed in between is reported
     * instead of renamed.
     */
    public void renameOther(Player player, String owner, String rawOld, String rawNew) {
        if (!permission(player, "renamehome")) return;
        if (!player.hasPermission(PERMISSION_RENAMEHOME_OTHERS)) { send(player, Messages.NO_PERMISSION); return; }
        // An empty old name defaults to "home", so `/renamehome <player>  <new>` targets the
        // owner's main home.
        String oldName = name(player, rawOld.isEmpty() ? "home" : rawOld);
        if (oldName == null) return;
        String newName = name(player, rawNew);
        if (newName == null) return;
        if (oldName.equals(BED) || newName.equals(BED)) { send(player, Messages.HOME_BED_RESERVED); return; }
        if (oldName.equals(newName)) { send(player, Messages.HOME_EXISTS, "{name}", newName); return; }
        // Owner resolution is asynchronous, and the callback runs on the server thread only if the
        // actor is still online.
        resolveOwner(player, owner, (target, ownerName) -> {
            // Renaming your own home through the staff form uses the ordinary path, which keeps
            // your own cache and revisions.
            if (target.equals(player.getUniqueId())) { rename(player, oldName, newName); return; }
            Session session = session(player);
            // The busy flag used here is the actor's, so a staff rename blocks the actor's other
            // travel operations, not the owner's.
            if (session == null || !admit(session)) return;
            query(session, () -> repository.home(target, oldName), found -> {
                if (found.isEmpty()) { forgetOwner(target, oldName); send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", ownerName, "{name}", oldName); return; }
                // The staff node is checked again after the read, because it may have been revoked
                // while the query ran.
                if (!player.hasPermission(PERMISSION_RENAMEHOME_OTHERS) || !admit(session)) return;
                long revision = found.get().revision();
                SavedLocation location = found.get().location();
                query(session, () -> repository.renameHome(target, oldName, newName, revision), result -> {
                    switch (result) {
                        case EXISTS -> send(player, Messages.HOME_EXISTS, "{name}", newName);
                        case MISSING -> { forgetOwner(target, oldName); send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", ownerName, "{name}", oldName); }
                        case UPDATED -> {
                            // Drops the old name, and any confirmation for it, from the owner's
                            // live session if they are online.
                            forgetOwner(target, oldName);
                            // If the owner is online, patch their cached map
                            // inline rather than re-fetching from SQL; the next
                            // join/load for that player reads storage again.
                            Session live = sessions.get(target);
                            // The new name gets the location read before the rename but no cached
                            // revision. The next `use` of it reads storage and records one.
                            if (live != null && same(live)) {
                                Map<String, SavedLocation> homes = new HashMap<>(live.homes);
                                homes.put(newName, location);
                                live.homes = Map.copyOf(homes);
                                live.revisions.remove(oldName);
                                updateCompass(live);
                            }
                            // Every staff rename that succeeds is logged with actor, owner, old
                            // and new names.
                            plugin.logger().info("Home audit actor=" + player.getUniqueId() + " owner=" + target + " old=" + oldName + " new=" + newName + " action=rename");
                            send(player, Messages.HOME_RENAMED_OTHER, "{player}", ownerName, "{old}", oldName, "{name}", newName);
                        }
                        default -> send(player, Messages.TRAVEL_CHANGED);
                    }
                });
            });
        });
    }

    public void sethomesAdmin(CommandSender sender, String[] args) {
        if (!homesEnabled) { send(sender, Messages.MODULE_DISABLED); return; }
        if (!sender.hasPermission(PERMISSION_SETHOMES) && !sender.hasPermission("allium.admin")) { send(sender, Messages.NO_PERMISSION); return; }
        // Accepts one argument (show the limit) or two (change it). Any other count prints the
        // usage line.
        if (args.length < 1 || args.length > 2) {
            plugin.getMessageManager().send(sender, Messages.INVALID_ARGS, "{usage}", "/allium sethomes <player> [number|+N|-N|-1]");
            return;
        }
        String raw = args[0];
        // The value is trimmed, so " +2 " behaves like "+2".
        String value = args.length == 2 ? args[1].trim() : null;
        // An exact online name is used directly. Otherwise the name must be valid and is resolved
        // through the name service, which also covers offline players.
        Player online = plugin.getServer().getPlayerExact(raw);
        if (online != null) { runSethomesAdmin(sender, online.getUniqueId(), online.getName(), value); return; }
        if (!NameCache.isValidName(raw)) { send(sender, Messages.PLAYER_NOT_FOUND, "{player}", raw); return; }
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) { send(sender, Messages.TRAVEL_LOADING); return; }
        names.resolve(raw).whenComplete((found, error) -> server(() -> {
            // A player sender who left while resolution ran gets no reply. Console senders always
            // get one.
            if (sender instanceof Player player && !player.isOnline()) return;
            if (error != null) { send(sender, Messages.TRAVEL_STORAGE_FAILED); return; }
            if (found == null || found.isEmpty()) { send(sender, Messages.PLAYER_NOT_FOUND, "{player}", raw); return; }
            runSethomesAdmin(sender, found.get().uuid(), found.get().name(), value);
        }));
    }

    /**
     * Reads the stored override and home count off-thread, computes the effective limit on the
     * server thread, and, when a value was given, writes the new override off-thread and reports
     * the result. Stored overrides range from -1, which clears, to 1000.
     */
    private void runSethomesAdmin(CommandSender sender, UUID target, String displayName, String value) {
        try {
            io.execute(() -> {
                try {
                    OptionalInt database = repository.homeLimitOverride(target);
                    int homeCount = repository.homeCount(target);
                    server(() -> {
                        if (sender instanceof Player player && !player.isOnline()) return;
                        Player online = plugin.getServer().getPlayer(target);
                        int configured = settings.overrides().getOrDefault(target, -1);
                        int dbOverride = database.orElse(-1);
                        // Configured and stored overrides combine by taking the larger. For
                        // example, configured -1 and stored 4 give 4.
                        int effectiveOverride = Math.max(configured, dbOverride);
                        int permissions = online != null ? permissionLimit(online) : -1;
                        // Online targets get `HomePolicy.bounded` over permissions and the
                        // override. Offline targets have no permission data, so the result falls
                        // back to max(override, base) without bounding.
                        int effective = permissions >= 0 ? HomePolicy.bounded(Math.max(permissions, effectiveOverride)) : Math.max(effectiveOverride, settings.base());
                        if (value == null) {
                            send(sender, Messages.HOME_LIMIT_INFO,
                                "{player}", displayName,
                                "{effective}", formatHomeLimit(effective),
                                "{permissions}", permissions < 0 ? "unknown (offline)" : formatHomeLimit(permissions),
                                "{override}", effectiveOverride < 0 ? "none" : Integer.toString(effectiveOverride),
                                "{count}", Integer.toString(homeCount));
                            return;
                        }
                        int parsed;
                        // "+N" and "-N" are relative to the current effective limit, but exactly
                        // "-1" is the absolute clear value. For example, effective 4 with "+2"
                        // gives 6, "-3" gives 1, and "-1" clears.
                        if (value.startsWith("+") || (value.startsWith("-") && value.length() > 1 && !value.equals("-1"))) {
                            // Relative changes are refused once the effective limit is 1000, the
                            // value shown as unlimited.
                            if (effective >= 1000) {
                                send(sender, Messages.HOME_LIMIT_UNLIMITED_RELATIVE, "{player}", displayName);
                                return;
                            }
                            try {
                                int delta = Integer.parseInt(value.substring(1));
                                parsed = effective + (value.startsWith("+") ? delta : -delta);
                            } catch (NumberFormatException invalid) {
                                send(sender, Messages.HOME_LIMIT_INVALID);
                                return;
                            }
                        } else {
                            try {
                                parsed = Integer.parseInt(value);
                            } catch (NumberFormatException invalid) {
                                send(sender, Messages.HOME_LIMIT_INVALID);
                                return;
                            }
                        }
                        // Anything below -1 or above 1000 is rejected, including relative results.
                        // For example, effective 1 with "-5" gives -4 and fails here.
                        if (parsed < -1 || parsed > 1000) {
                            send(sender, Messages.HOME_LIMIT_INVALID);
                            return;
                        }
                        // `parsed` is assigned in several branches, so the
                        // lambda below captures this final copy instead.
                        final int toSave = parsed;
                        io.execute(() -> {
                            try {
                                repository.setHomeLimitOverride(target, toSave);
                                server(() -> {
                                    Session live = sessions.get(target);
                                    // Updates the online owner's cached stored override so that
                                    // `limit` sees the new value without a reload.
                                    if (live != null && same(live)) live.dbOverride = toSave;
                                    Player nowOnline = plugin.getServer().getPlayer(target);
                                    int newPermissions = nowOnline != null ? permissionLimit(nowOnline) : -1;
                                    // The effective limit is recomputed from current settings and
                                    // the saved value, not from the figures read before the write.
                                    int newEffectiveOverride = Math.max(settings.overrides().getOrDefault(target, -1), toSave);
                                    int newEffective = newPermissions >= 0 ? HomePolicy.bounded(Math.max(newPermissions, newEffectiveOverride)) : Math.max(newEffectiveOverride, settings.base());
                                    // Mirrors the earlier liveness check: a
                                    // player sender may have left while the
                                    // update ran, which isn't an error.
                                    if (sender instanceof Player stillOnline && !stillOnline.isOnline()) return;
                                    if (toSave < 0) {
                                        // A negative saved value means the stored override was
                                        // cleared, so the message shows only the effective limit
                                        // that remains.
                                        send(sender, Messages.HOME_LIMIT_CLEARED, "{player}", displayName, "{effective}", formatHomeLimit(newEffective));
                                    } else {
                                        send(sender, Messages.HOME_LIMIT_SET, "{player}", displayName, "{override}", Integer.toString(toSave), "{effective}", formatHomeLimit(newEffective));
                                    }
                                });
                            } catch (SQLException | RuntimeException storageFailure) {
                                plugin.logger().warning("Failed to update home limit override for " + target + ": " + storageFailure.getMessage());
                                server(() -> send(sender, Messages.TRAVEL_STORAGE_FAILED));
                            }
                        });
                    });
                } catch (SQLException | RuntimeException storageFailure) {
                    plugin.logger().warning("Failed to read home limit override for " + target + ": " + storageFailure.getMessage());
                    server(() -> send(sender, Messages.TRAVEL_STORAGE_FAILED));
                }
            });
        } catch (RejectedExecutionException full) {
            // A full or shut-down executor rejects the job, and the sender is told storage failed.
            send(sender, Messages.TRAVEL_STORAGE_FAILED);
        }
    }

    /**
     * Any limit of 1000 or more prints as "unlimited"; smaller limits print as the number.
     */
    private static String formatHomeLimit(int limit) {
        return limit >= 1000 ? "unlimited" : Integer.toString(limit);
    }

    /**
     * Lists homes from the session cache or warps from the shared cache. Warps are filtered to
     * ones the player can use, and the bed entry is added for holders of the bed node.
     */
    public void list(Player player, boolean warp) {
        if (!permission(player, warp ? "warps" : "homes")) return;
        if (warp && !warpsLoaded) { send(player, Messages.TRAVEL_LOADING); return; }
        // `session` sends TRAVEL_LOADING itself when the player's homes are not loaded yet.
        if (!warp && session(player) == null) return;
        // Listing a warp needs `allium.warp` and `access`, so warpinfo-only holders get an empty
        // list.
        List<String> names = warp ? warps.keySet().stream().filter(name -> player.hasPermission("allium.warp") && access(player, name)).sorted().toList()
                : sessions.get(player.getUniqueId()).homes.keySet().stream().sorted().toList();
        // The bed is a virtual home (derived from the player's respawn point,
        // never stored in `homes`), so it's appended after the real homes
        // instead of being sorted among them.
        String bed = !warp && player.hasPermission(PERMISSION_BED)
                ? plugin.getMessageManager().resolve(RespawnPoints.of(player) == null ? Messages.HOME_BED_MISSING_ENTRY : Messages.HOME_BED_ENTRY)
                : null;
        // A player with no homes but the bed node still gets a list containing only the bed entry.
        if (names.isEmpty() && bed == null) { send(player, warp ? Messages.WARP_NONE : Messages.HOME_NONE); return; }
        String rendered = render(names);
        // For example, homes [a, b] plus the bed entry render as "a, b, " followed by the bed
        // text.
        if (bed != null) rendered = rendered.isEmpty() ? bed : rendered + ", " + bed;
        // Both placeholders carry the same text, so either message template can use its own
        // placeholder name.
        send(player, warp ? Messages.WARP_LIST : Messages.HOME_LIST, "{warps}", rendered, "{homes}", rendered);
    }

    private static String render(List<String> names) {
        // Caps output at 1000 names. For example, 1200 homes show the first 1000 followed by "
        // (first 1000 of 1200)".
        return String.join(", ", names.stream().limit(1000).toList())
            + (names.size() > 1000 ? " (first 1000 of " + names.size() + ")" : "");
    }

    /**
     * Staff gate for {@code /homes <player>}. The owner name is resolved through
     * the player name service before their homes are read from storage.
     */
    public void listOther(Player player, String owner) {
        // The homes module and base permission are checked first, then the staff node.
        if (!permission(player, "homes")) return;
        if (!player.hasPermission(PERMISSION_HOMES_OTHERS)) { send(player, Messages.NO_PERMISSION); return; }
        // The staff node doubles as the node `listOwner` checks again after the storage read.
        listOwner(player, owner, PERMISSION_HOMES_OTHERS);
    }

    /**
     * Shared "list this player's homes" core for {@code /homes <player>} and
     * {@code /home <player>} with no home name. {@code required} is checked
     * again once the stored homes have been read.
     */
    private void listOwner(Player player, String owner, String required) {
        // Listing your own name falls back to the cached self list, which also includes the bed
        // entry.
        resolveOwner(player, owner, (target, displayName) -> {
            if (target.equals(player.getUniqueId())) { list(player, false); return; }
            Session session = session(player);
            if (session == null || !admit(session)) return;
            // Reads the owner's homes from storage rather than a live session, so offline owners
            // can be listed too.
            query(session, () -> repository.homes(target), homes -> {
                // The node is checked again after the asynchronous read, because it may have been
                // revoked in the meantime.
                if (!player.hasPermission(required)) { send(player, Messages.NO_PERMISSION); return; }
                List<String> names = homes.keySet().stream().sorted().toList();
                if (names.isEmpty()) send(player, Messages.HOME_NONE_OTHER, "{player}", displayName);
                else send(player, Messages.HOME_LIST_OTHER, "{player}", displayName, "{homes}", render(names));
            });
        });
    }

    /** Staff gate for `/home <player> <home>`. */
    public void useOther(Player player, String owner, String rawHome) {
        // Checks run in order: homes module and `allium.home`, then the staff node, then the
        // branch on the home argument.
        if (!permission(player, "home")) return;
        if (!player.hasPermission(PERMISSION_HOME_OTHERS)) { send(player, Messages.NO_PERMISSION); return; }
        // With no home name, the command lists the owner's homes instead, using the same staff
        // node for the later check.
        if (rawHome.isEmpty()) { listOwner(player, owner, PERMISSION_HOME_OTHERS); return; }
        // "bed" teleports to the *target's* respawn point, not a stored home --
        // gated by its own node so a server can grant staff named homes
        // without also granting them this one specific teleport.
        if (BED.equalsIgnoreCase(rawHome)) { bedOther(player, owner); return; }
        String name = name(player, rawHome);
        if (name == null) return;
        resolveOwner(player, owner, (target, displayName) -> {
            // Targeting yourself takes the ordinary `use` path.
            if (target.equals(player.getUniqueId())) { use(player, name, false); return; }
            Session session = session(player);
            if (session == null || !admit(session)) return;
            // The target's home is read from storage, whether or not they are online.
            query(session, () -> repository.home(target, name), found -> {
                if (found.isEmpty()) { send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", displayName, "{name}", name); return; }
                SavedLocation destination = found.get().location();
                // Every staff teleport to another player's home is logged with actor, owner and
                // home.
                plugin.logger().info("Home audit actor=" + player.getUniqueId() + " owner=" + target + " home=" + name);
                // The world is looked up through the supplier, and the condition passed along is
                // true only while the actor's session is current and they still hold the staff
                // node.
                teleports.teleport(player, (Supplier<Location>) () -> location(destination), "home",
                    () -> same(session) && player.hasPermission(PERMISSION_HOME_OTHERS));
            });
        });
    }

    /** Teleports {@code player} to {@code owner}'s current respawn point. */
    private void bedOther(Player player, String owner) {
        // Only the bed node is checked here, because `useOther` already checked `allium.home` and
        // the staff node.
        if (!player.hasPermission(PERMISSION_HOME_OTHERS_BED)) { send(player, Messages.NO_PERMISSION); return; }
        resolveOwner(player, owner, (target, displayName) -> {
            // Targeting yourself uses your own bed teleport and its checks.
            if (target.equals(player.getUniqueId())) { bed(player); return; }
            // The owner is looked up as an offline player, so this works whether or not they are
            // online.
            if (RespawnPoints.of(plugin.getServer().getOfflinePlayer(target)) == null) {
                send(player, Messages.HOME_BED_MISSING_OTHER, "{player}", displayName);
                return;
            }
            plugin.logger().info("Home audit actor=" + player.getUniqueId() + " owner=" + target + " home=bed");
            // The respawn point is looked up again through the supplier rather than reusing the
            // one just checked.
            teleports.teleport(player, (Supplier<Location>) () -> RespawnPoints.of(plugin.getServer().getOfflinePlayer(target)), "home",
                () -> player.isOnline() && player.hasPermission(PERMISSION_HOME_OTHERS_BED));
        });
    }

    /**
     * Staff gate for {@code /delhome <player> <name>}. Deletes another player's
     * home using the revision read just before, so a home changed in between
     * is reported instead of deleted.
     */
    public void deleteOther(Player player, String owner, String rawHome) {
        // The homes module and `allium.delhome` are checked first, then the staff node.
        if (!permission(player, "delhome")) return;
        if (!player.hasPermission(PERMISSION_DELHOME_OTHERS)) { send(player, Messages.NO_PERMISSION); return; }
        // An empty home argument defaults to "home".
        String name = name(player, rawHome.isEmpty() ? "home" : rawHome);
        if (name == null) return;
        resolveOwner(player, owner, (target, displayName) -> {
            // Deleting your own home through the staff form uses the ordinary `delete` with its
            // cache handling.
            if (target.equals(player.getUniqueId())) { delete(player, name, false); return; }
            Session session = session(player);
            if (session == null || !admit(session)) return;
            query(session, () -> repository.home(target, name), found -> {
                // The home is absent in storage, so it is also dropped from the owner's live
                // cache, if any.
                if (found.isEmpty()) { forgetOwner(target, name); send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", displayName, "{name}", name); return; }
                // The staff node is checked again after the read, before the session is admitted
                // for the delete.
                if (!player.hasPermission(PERMISSION_DELHOME_OTHERS)) { send(player, Messages.NO_PERMISSION); return; }
                if (!admit(session)) return;
                long revision = found.get().revision();
                // The revision from the read guards the delete, so a home changed since then is
                // not removed.
                query(session, () -> repository.deleteHome(target, name, revision), result -> {
                    switch (result) {
                        case MISSING -> { forgetOwner(target, name); send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", displayName, "{name}", name); }
                        // The owner's live cache loses the name, and each staff delete that
                        // succeeds is logged.
                        case DELETED -> {
                            forgetOwner(target, name);
                            plugin.logger().info("Home audit actor=" + player.getUniqueId() + " owner=" + target + " home=" + name + " action=delete");
                            send(player, Messages.HOME_DELETED_OTHER, "{player}", displayName, "{name}", name);
                        }
                        default -> send(player, Messages.TRAVEL_CHANGED);
                    }
                });
            });
        });
    }

    /**
     * Does nothing unless the owner has a current session, so offline owners just reload from
     * storage at their next join.
     */
    private void forgetOwner(UUID target, String name) {
        Session live = sessions.get(target);
        if (live == null || !same(live)) return;
        forget(live, name, false);
        // A confirmation token for this exact home no longer matches reality;
        // drop it so a later same-name sethome can't overwrite using it.
        if (live.confirmation != null && !live.confirmation.warp() && live.confirmation.name().equals(name)) live.confirmation = null;
    }

    /**
     * Checks run in order: module, bed node, then whether a respawn point exists. The condition
     * passed along requires the player to stay online and keep the node.
     */
    public void bed(Player player) {
        if (!homesEnabled) { send(player, Messages.MODULE_DISABLED); return; }
        if (!player.hasPermission(PERMISSION_BED)) { send(player, Messages.NO_PERMISSION); return; }
        if (RespawnPoints.of(player) == null) { send(player, Messages.HOME_BED_MISSING); return; }
        teleports.teleport(player, (Supplier<Location>) () -> RespawnPoints.of(player), "home", () -> player.isOnline() && player.hasPermission(PERMISSION_BED));
    }

    private void resolveOwner(Player player, String owner, BiConsumer<UUID, String> then) {
        // Invalid names are rejected before any lookup, with the same message as an unknown
        // player.
        if (!NameCache.isValidName(owner)) { send(player, Messages.PLAYER_NOT_FOUND, "{player}", owner); return; }
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) { send(player, Messages.TRAVEL_LOADING); return; }
        // The future may complete on another thread, so the result is handled on the server
        // thread. Nothing happens if the requester left.
        names.resolve(owner).whenComplete((found, error) -> server(() -> {
            if (!player.isOnline()) return;
            if (error != null) { send(player, Messages.TRAVEL_STORAGE_FAILED); return; }
            if (found == null || found.isEmpty()) { send(player, Messages.PLAYER_NOT_FOUND, "{player}", owner); return; }
            then.accept(found.get().uuid(), found.get().name());
        }));
    }

    /**
     * Ordinary `/home` and `/warp` use never bypass per-warp grants.
     */
    public void use(Player player, String raw, boolean warp) { use(player, raw, warp, false); }
    /**
     * Signs always target warps. With public access set, the per-warp node check is skipped.
     */
    public void useSign(Player player, String raw, boolean publicAccess) { use(player, raw, true, publicAccess); }

    /**
     * Verifies the caller can use the named warp without starting a teleport.
     */
    public boolean canUseSign(Player player, String raw, boolean publicAccess) {
        // Runs the same checks as the warp path of `use` (permission, name, loaded session, loaded
        // warps, access, existence) and sends the same messages, but takes no busy slot and does
        // no storage read.
        if (!permission(player, "warp")) return false;
        String name = name(player, raw);
        if (name == null) return false;
        Session session = session(player);
        if (session == null) return false;
        if (!warpsLoaded) { send(player, Messages.TRAVEL_LOADING); return false; }
        if (!publicAccess && !access(player, name)) { notFound(player, name, true); return false; }
        if (!warps.containsKey(name)) { notFound(player, name, true); return false; }
        return true;
    }

    /**
     * Resolves a home or warp name, reads the entry fresh from storage, updates the cache, and
     * starts a teleport whose condition fails if the cache for that name changed afterwards. "bed"
     * and an empty "home" are routed to the respawn point.
     */
    private void use(Player player, String raw, boolean warp, boolean publicAccess) {
        if (!permission(player, warp ? "warp" : "home")) return;
        // "bed" goes to the respawn point only for holders of the bed node. Without it, the name
        // is treated like any other.
        if (!warp && BED.equalsIgnoreCase(raw) && player.hasPermission(PERMISSION_BED)) {
            bed(player);
            return;
        }
        String name = name(player, raw);
        if (name == null) return;
        Session session = session(player);
        if (session == null) return;
        // Only fires for the name "home" when the player has no stored homes
        // at all -- a miss on any other name must still say "home not found"
        // rather than silently routing to bed instead.
        if (!warp && name.equals("home") && session.homes.isEmpty() && !session.busy && player.hasPermission(PERMISSION_BED) && RespawnPoints.of(player) != null) {
            bed(player);
            return;
        }
        // From here on, only a `query` callback clears the busy flag, so every early return below
        // must reset it by hand.
        if (!admit(session)) return;
        if (warp && !warpsLoaded) { session.busy = false; send(player, Messages.TRAVEL_LOADING); return; }
        if (warp && !publicAccess && !access(player, name)) { session.busy = false; notFound(player, name, true); return; }
        // The entry is read from storage, not the cache, so the teleport uses the latest location
        // and revision.
        readEntry(session, name, warp, found -> {
            if (found.isEmpty()) { forget(session, name, warp); notFound(player, name, warp); return; }
            StoredDestination entry = found.get();
            remember(session, entry, warp);
            // A concurrent warp reload can remove the grant after the first check.
            if (warp && !publicAccess && !access(player, name)) { notFound(player, name, true); return; }
            // The condition requires the session to be current and loaded, and for warps still
            // loaded and usable. It also requires the cached revision and location for this name
            // to still equal what was read, so a later rename, delete or overwrite cancels the
            // teleport.
            teleports.teleport(player, (Supplier<Location>) () -> location(entry.location()), warp ? "warp" : "home",
                () -> same(session) && session.loaded && (!warp || warpsLoaded && (publicAccess || access(player, name)))
                    && Objects.equals((warp ? warpRevisions : session.revisions).get(name), entry.revision())
                    && Objects.equals((warp ? warps : session.homes).get(name), entry.location()));
        });
    }

    /**
     * Creates a home or warp at the player's position. If the name already exists, it arms a timed
     * confirmation instead. A later confirmed call overwrites using the revision and position
     * captured with that confirmation.
     */
    public void set(Player player, String raw, boolean warp, boolean confirmed) {
        if (!permission(player, warp ? "setwarp" : "sethome")) return;
        String name = name(player, raw);
        if (name == null) return;
        // The bed name is reserved only for homes. A warp may be called "bed".
        if (!warp && name.equals(BED)) { send(player, Messages.HOME_BED_RESERVED); return; }
        Session session = session(player);
        if (session == null || !admit(session)) return;
        if (warp && !warpsLoaded) { session.busy = false; send(player, Messages.TRAVEL_LOADING); return; }
        // The position is taken when the command runs. The confirmed branch ignores it and uses
        // the position stored in the token.
        SavedLocation destination = saved(player.getLocation());
        if (confirmed) {
            Confirmation token = session.confirmation;
            // The token is consumed before it is checked, so each prompt can be confirmed at most
            // once, and a mismatched attempt also cancels it.
            session.confirmation = null;
            // The token must match the kind and name and be used before its expiry time. For
            // example, a `/sethome base` prompt cannot confirm `/setwarp base`.
            if (token == null || token.warp() != warp || !token.name().equals(name) || System.currentTimeMillis() >= token.expires()) {
                session.busy = false;
                send(player, Messages.TRAVEL_CONFIRM_EXPIRED);
                return;
            }
            // The warp epoch is bumped before the write, so reads and reloads already in flight do
            // not restore the pre-overwrite cache.
            invalidate(session, name, warp);
            // The write carries the revision seen when the prompt was shown, so an entry changed
            // since then comes back STALE rather than being overwritten.
            query(session, warp, () -> warp
                    ? repository.overwriteWarp(name, token.revision(), token.point())
                    : repository.overwriteHome(player.getUniqueId(), name, token.revision(), token.point()),
                result -> finishMutation(session, name, warp, result));
            return;
        }
        session.confirmation = null;
        // The limit is computed on the server thread before the job, because it reads permissions
        // and the session.
        int limit = limit(player);
        // Snapshot used to discard a prompt if settings are reloaded while the existing entry is
        // being read.
        long generation = settingsEpoch;
        query(session, warp, () -> warp
                ? repository.createWarp(name, destination)
                : repository.createHome(player.getUniqueId(), name, destination, limit), result -> {
            if (result == TravelRepository.MutationResult.EXISTS) {
                // `query` released the busy flag before this callback, so the follow-up read must
                // be admitted again.
                if (!admit(session)) return;
                readEntry(session, name, warp, found -> {
                    if (generation != settingsEpoch) { send(player, Messages.TRAVEL_CHANGED); return; }
                    if (found.isEmpty()) { send(player, Messages.TRAVEL_CHANGED); return; }
                    // The expiry is now plus the configured window in milliseconds. For example,
                    // 30 seconds gives now + 30000.
                    session.confirmation = new Confirmation(warp, name, found.get().revision(), destination,
                        System.currentTimeMillis() + (warp ? settings.warpConfirm() : settings.homeConfirm()));
                    // The prompt shows the exact command to repeat, such as "/sethome base
                    // confirm".
                    send(player, Messages.TRAVEL_CONFIRM, "{command}", "/" + (warp ? "setwarp " : "sethome ") + name + " confirm");
                });
                return;
            }
            finishMutation(session, name, warp, result);
        });
    }

    /**
     * Reads the entry first to get its revision, then deletes with that revision. A pending
     * overwrite confirmation is cancelled.
     */
    public void delete(Player player, String raw, boolean warp) {
        if (!permission(player, warp ? "delwarp" : "delhome")) return;
        String name = name(player, raw);
        if (name == null) return;
        Session session = session(player);
        if (session == null || !admit(session)) return;
        session.confirmation = null;
        readEntry(session, name, warp, found -> {
            if (found.isEmpty()) { forget(session, name, warp); notFound(player, name, warp); return; }
            // The delete permission is checked again after the asynchronous read, because it may
            // have been revoked in the meantime.
            if (!permission(player, warp ? "delwarp" : "delhome")) return;
            if (!admit(session)) return;
            // Drops the cached revision, and for warps bumps the epoch, before the delete is
            // queued.
            invalidate(session, name, warp);
            query(session, warp, () -> warp
                    ? repository.deleteWarp(name, found.get().revision())
                    : repository.deleteHome(player.getUniqueId(), name, found.get().revision()),
                result -> finishMutation(session, name, warp, result));
        });
    }

    /**
     * Maps a write result to a message and a cache change. CREATED and UPDATED entries are read
     * back before being cached, and results not listed are ignored.
     */
    private void finishMutation(Session session, String name, boolean warp, TravelRepository.MutationResult result) {
        switch (result) {
            // LIMIT reports the limit as it stands now, which can differ from the one passed to
            // the create.
            case LIMIT -> send(session.player, Messages.TRAVEL_LIMIT, "{limit}", Integer.toString(limit(session.player)));
            case STALE, EXISTS -> send(session.player, Messages.TRAVEL_CHANGED);
            // The entry is gone in storage, so it is dropped from the cache before reporting.
            case MISSING -> { forget(session, name, warp); notFound(session.player, name, warp); }
            case DELETED -> { forget(session, name, warp); send(session.player, warp ? Messages.WARP_DELETED : Messages.HOME_DELETED, "{name}", name); }
            case CREATED, UPDATED -> {
                // Re-read after the mutation; never replace an in-memory cache
                // merely because storage reported success.
                invalidate(session, name, warp);
                // `query` released the busy flag before this callback, so the read-back must be
                // admitted again.
                if (!admit(session)) return;
                readEntry(session, name, warp, entry -> {
                    if (entry.isPresent()) { remember(session, entry.get(), warp); send(session.player, warp ? Messages.WARP_SET : Messages.HOME_SET, "{name}", name); }
                    else { forget(session, name, warp); send(session.player, Messages.TRAVEL_CHANGED); }
                });
            }
            default -> { }
        }
    }

    /**
     * Warps get an epoch bump plus a dropped revision, homes only a dropped revision. While the
     * revision is absent, a pending `use` teleport condition for that name fails.
     */
    private void invalidate(Session session, String name, boolean warp) {
        if (warp) { warpEpochs.merge(name, 1L, Long::sum); warpRevisions.remove(name); }
        else session.revisions.remove(name);
    }

    /**
     * Wraps a single read of the named home or warp. For warps, it drops the result with
     * TRAVEL_CHANGED if the name was invalidated while the read ran; in that case `done` is never
     * called.
     */
    private void readEntry(Session session, String name, boolean warp, Consumer<Optional<StoredDestination>> done) {
        long epoch = warpEpochs.getOrDefault(name, 0L);
        // Home reads ignore epochs. For them, protection comes from the busy flag and revision
        // checks instead.
        query(session, () -> warp ? repository.warp(name) : repository.home(session.player.getUniqueId(), name), entry -> {
            if (warp && epoch != warpEpochs.getOrDefault(name, 0L)) { send(session.player, Messages.TRAVEL_CHANGED); return; }
            done.accept(entry);
        });
    }

    /**
     * Copy-on-write update of one cached entry with its revision. Warps also get their permission
     * node registered, and homes re-aim the compass.
     */
    private void remember(Session session, StoredDestination entry, boolean warp) {
        if (warp) {
            // The node is registered before the warp is published, so `access` sees the blocked
            // state for a warp whose node already existed.
            Map<String, SavedLocation> map = new HashMap<>(warps); map.put(entry.name(), entry.location()); ensurePermission(entry.name()); warps = Map.copyOf(map);
            warpRevisions.put(entry.name(), entry.revision());
        } else {
            Map<String, SavedLocation> map = new HashMap<>(session.homes); map.put(entry.name(), entry.location()); session.homes = Map.copyOf(map);
            session.revisions.put(entry.name(), entry.revision());
            updateCompass(session);
        }
    }

    /**
     * Copy-on-write removal of one cached entry and its revision. Homes also re-aim the compass.
     */
    private void forget(Session session, String name, boolean warp) {
        if (warp) { Map<String, SavedLocation> map = new HashMap<>(warps); map.remove(name); warps = Map.copyOf(map); warpRevisions.remove(name); }
        else {
            Map<String, SavedLocation> map = new HashMap<>(session.homes); map.remove(name); session.homes = Map.copyOf(map); session.revisions.remove(name);
            updateCompass(session);
        }
    }

    /**
     * Points the player's compass at their home named "home", or else the
     * alphabetically smallest stored name, when the compass setting is on and
     * they hold {@link #PERMISSION_HOME_COMPASS}; updated as
     * {@link #remember}/{@link #forget} change the home set.
     */
    private void updateCompass(Session session) {
        // A null session is accepted because the respawn and world-change handlers pass whatever
        // the map holds. An empty home set leaves the compass unchanged.
        if (!homesEnabled || !settings.compassTowardsHome() || session == null || !same(session) || !session.loaded || session.homes.isEmpty()) return;
        if (!session.player.hasPermission(PERMISSION_HOME_COMPASS)) return;
        // For example, with homes {base, farm}, the compass points at "base", the smallest key.
        SavedLocation first = session.homes.containsKey("home")
            ? session.homes.get("home")
            : session.homes.entrySet().stream().min(Map.Entry.comparingByKey()).map(Map.Entry::getValue).orElse(null);
        if (first == null) return;
        Location target = location(first);
        // Homes whose world is not loaded are skipped, leaving the current compass target.
        if (target != null) session.player.setCompassTarget(target);
    }

    /**
     * A warp is usable only if it is cached, its node is not blocked, and the player holds
     * `allium.warps.<name>`. For example, "spawn" needs `allium.warps.spawn`.
     */
    private boolean access(Player player, String name) {
        return warps.containsKey(name) && !blockedPermissions.contains(name) && player.hasPermission("allium.warps." + name);
    }

    /**
     * Makes sure a warp's node exists with default FALSE, so nobody gets it unless it is granted
     * explicitly. A node that already existed with another default blocks the warp instead, and is
     * logged once per name.
     */
    private void ensurePermission(String name) {
        PluginManager manager = plugin.getServer().getPluginManager();
        String node = "allium.warps." + name;
        Permission permission = manager.getPermission(node);
        if (permission == null) {
            manager.addPermission(new Permission(node, PermissionDefault.FALSE)); blockedPermissions.remove(name);
        } else if (permission.getDefault() != PermissionDefault.FALSE) {
            // `add` returns true only the first time, so the severe log is not repeated on every
            // reload.
            if (blockedPermissions.add(name)) plugin.logger().severe("Warp access blocked: " + node + " already has a non-false default; grant access explicitly with a false-default node");
        } else blockedPermissions.remove(name);
    }

    /**
     * Command names containing "warp" (warp, setwarp, delwarp, warps) fall under the warps module;
     * all others fall under homes. The node checked is "allium." plus the command.
     */
    private boolean permission(Player player, String command) {
        if (command.contains("warp") ? !warpsEnabled : !homesEnabled) {
            send(player, Messages.MODULE_DISABLED);
            return false;
        }
        if (player.hasPermission("allium." + command)) return true;
        send(player, Messages.NO_PERMISSION);
        return false;
    }
    /**
     * Returns the normalized name, or sends TRAVEL_NAME_INVALID and returns null, which callers
     * treat as "stop".
     */
    private String name(Player player, String raw) { try { return TravelNames.normalize(raw); } catch (IllegalArgumentException invalid) { send(player, Messages.TRAVEL_NAME_INVALID); return null; } }
    private void notFound(Player player, String name, boolean warp) { send(player, warp ? Messages.WARP_NOT_FOUND : Messages.HOME_NOT_FOUND, "{name}", name); }
    /**
     * Returns the player's session only if it is current and loaded. Otherwise it sends
     * TRAVEL_LOADING and returns null.
     */
    private Session session(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !same(session) || !session.loaded) { send(player, Messages.TRAVEL_LOADING); return null; }
        return session;
    }
    /**
     * Allows one storage operation per session. Whoever sets the flag is responsible for clearing
     * it, either through `query` or by hand on early return.
     */
    private boolean admit(Session session) {
        if (session.busy) { send(session.player, Messages.TRAVEL_BUSY); return false; }
        session.busy = true;
        return true;
    }

    /**
     * Plain read or home write. A failure here never triggers a warp reload.
     */
    private <T> void query(Session session, Read<T> work, Consumer<T> done) {
        query(session, false, work, done);
    }

    /**
     * Runs `work` off-thread, then on the server thread clears busy and calls `done` only if the
     * session is still current. If the player has left, a warp write reloads warps so its effect
     * still reaches the cache. Failures mark the data unloaded, report, and reload it.
     */
    private <T> void query(Session session, boolean warpMutation, Read<T> work, Consumer<T> done) {
        try { io.execute(() -> {
            try { T result = work.get(); server(() -> {
                if (same(session)) { session.busy = false; done.accept(result); }
                else if (warpMutation) loadWarps(0);
            }); }
            catch (SQLException | RuntimeException failure) {
                plugin.logger().warning("Travel storage failed for " + session.player.getUniqueId() + ": " + failure.getMessage());
                server(() -> {
                    // A failed warp write leaves the warp cache uncertain, so warp commands answer
                    // TRAVEL_LOADING until the reload succeeds.
                    if (warpMutation) { warpsLoaded = false; loadWarps(0); }
                    // The home cache is reloaded from scratch and the confirmation dropped,
                    // because the failed operation may or may not have reached storage.
                    if (same(session)) { session.busy = false; session.loaded = false; session.confirmation = null; send(session.player, Messages.TRAVEL_STORAGE_FAILED); load(session, 0); }
                });
            }
        }); }
        catch (RejectedExecutionException full) { session.busy = false; send(session.player, Messages.TRAVEL_STORAGE_FAILED); }
    }

    /**
     * Runs at MONITOR priority, after other plugins have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) { join(event.getPlayer()); }
    /**
     * A new Session replaces any earlier one for the same UUID, so callbacks still holding the old
     * one fail `same`.
     */
    private void join(Player player) {
        Session session = new Session(player);
        sessions.put(player.getUniqueId(), session);
        load(session, 0);
    }
    /**
     * Loads homes and the stored override off-thread and applies them only if the session is still
     * current. Failures and rejections go through bounded retries.
     */
    private void load(Session session, int attempt) {
        if (closed || !same(session)) return;
        try { io.execute(() -> {
            try {
                Map<String, SavedLocation> homes = repository.homes(session.player.getUniqueId());
                OptionalInt storedLimit = repository.homeLimitOverride(session.player.getUniqueId());
                // A null result from the repository is treated the same as no stored override.
                int dbOverride = storedLimit == null ? -1 : storedLimit.orElse(-1);
                // `loaded` is set only once the homes are applied, which opens the session to
                // commands.
                server(() -> { if (same(session)) { session.homes = homes; session.dbOverride = dbOverride; session.loaded = true; updateCompass(session); } });
            } catch (SQLException | RuntimeException failure) { server(() -> retry(() -> load(session, attempt + 1), attempt, "homes " + session.player.getUniqueId())); }
        }); } catch (RejectedExecutionException full) { retry(() -> load(session, attempt + 1), attempt, "homes " + session.player.getUniqueId()); }
    }
    /**
     * Public entry point that starts a reload from attempt 0.
     */
    public void refreshWarps() { loadWarps(0); }

    /**
     * Reloads all warps. Names invalidated after the epoch snapshot are left as cached, because a
     * write of theirs is in flight. Every other name is replaced or removed to match storage.
     */
    private void loadWarps(int attempt) {
        if (closed) return;
        // Copy taken on the server thread before the job, compared against live epochs when the
        // result arrives.
        Map<String, Long> admittedEpochs = Map.copyOf(warpEpochs);
        try { io.execute(() -> {
            try {
                Map<String, StoredDestination> loaded = repository.warpEntries();
                server(() -> {
                    // Each stored warp gets its node checked or registered before it becomes
                    // usable.
                    loaded.keySet().forEach(this::ensurePermission);
                    Map<String, SavedLocation> map = new HashMap<>(warps);
                    Set<String> names = new HashSet<>(map.keySet()); names.addAll(loaded.keySet());
                    for (String name : names) {
                        // For example, "spawn" is at epoch 0 in the snapshot and `set` bumps it to
                        // 1 mid-load, so its cached entry and revision are kept.
                        if (!Objects.equals(admittedEpochs.getOrDefault(name, 0L), warpEpochs.getOrDefault(name, 0L))) continue;
                        StoredDestination entry = loaded.get(name);
                        // A name cached but no longer stored is removed along with its revision.
                        if (entry == null) { map.remove(name); warpRevisions.remove(name); continue; }
                        map.put(name, entry.location()); warpRevisions.put(name, entry.revision());
                    }
                    warps = Map.copyOf(map);
                    warpsLoaded = true;
                });
            } catch (SQLException | RuntimeException failure) { server(() -> retry(() -> loadWarps(attempt + 1), attempt, "warps")); }
        }); } catch (RejectedExecutionException full) { retry(() -> loadWarps(attempt + 1), attempt, "warps"); }
    }
    /**
     * With attempt 0, 1 or 2, the task is rescheduled with delay 250, 500 or 750. After the
     * attempt numbered 3 fails, only a warning is logged, so there are four tries in all.
     */
    private void retry(Runnable task, int attempt, String what) {
        if (closed) return;
        if (attempt < 3) plugin.getScheduler().runOnServerLater(task, 250L * (attempt + 1));
        else plugin.logger().warning("Travel data unavailable after bounded retries: " + what);
    }
    /**
     * Checks `closed` both when scheduling and when running, so tasks queued just before `disable`
     * do nothing.
     */
    private void server(Runnable task) { if (!closed) plugin.getScheduler().runOnServer(() -> { if (!closed) task.run(); }); }
    /**
     * A session is current only while open, still the map's entry for its UUID, online, and the
     * same Player object the server returns for that UUID.
     */
    private boolean same(Session session) { return !closed && sessions.get(session.player.getUniqueId()) == session && session.player.isOnline() && plugin.getServer().getPlayer(session.player.getUniqueId()) == session.player; }
    /**
     * Stores the world's UUID and name, with coordinates, yaw and pitch.
     */
    private SavedLocation saved(Location location) { return new SavedLocation(location.getWorld().getUID(), location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch()); }
    /**
     * Resolves the world by UUID. It returns null if that world is not loaded, and callers treat
     * null as unusable.
     */
    private Location location(SavedLocation saved) { World world = plugin.getServer().getWorld(saved.worldId()); return world == null ? null : new Location(world, saved.x(), saved.y(), saved.z(), saved.yaw(), saved.pitch()); }
    private void send(CommandSender sender, Messages key, String... placeholders) {
        // Player senders go through the player overload, which drops messages for offline or
        // replaced Player objects.
        if (sender instanceof Player player) { send(player, key, placeholders); return; }
        plugin.getMessageManager().send(sender, key, placeholders);
    }
    /**
     * Sends only to the Player object the server currently holds for that UUID.
     */
    private void send(Player player, Messages key, String... placeholders) { if (player.isOnline() && plugin.getServer().getPlayer(player.getUniqueId()) == player) plugin.getMessageManager().send(player, key, placeholders); }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        // Only the session belonging to this exact Player object is removed, so a stale quit
        // cannot remove a newer session.
        if (session != null && session.player == event.getPlayer()) sessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Runs at MONITOR priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // Deferred to the next tick so it operates on post-respawn state.
        server(() -> updateCompass(sessions.get(event.getPlayer().getUniqueId())));
    }

    /**
     * Runs at MONITOR priority. The session may be null, which `updateCompass` accepts.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Re-points the compass at the stored home when the player changes
        // worlds without respawning.
        updateCompass(sessions.get(event.getPlayer().getUniqueId()));
    }

    /**
     * Right-clicking a bed in the overworld during a clear day, while not
     * sneaking and holding `allium.sethome.bed`, sets the respawn point there.
     * Sneaking clicks and players without the node are left untouched, and
     * nothing happens with the `homes` module disabled.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDaytimeBedClick(PlayerInteractEvent event) {
        // The event fires per hand, so only the main hand is handled, and only right-clicks on
        // blocks.
        if (!homesEnabled || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || !isBed(block.getType())) return;
        Player player = event.getPlayer();
        // Sneaking players and players without the node keep the normal bed behaviour.
        if (player.isSneaking() || !player.hasPermission(PERMISSION_SETHOME_BED)) return;
        World world = block.getWorld();
        // Applies only in NORMAL-environment worlds, with world time below 12541 and no
        // thunderstorm.
        if (world.getEnvironment() != World.Environment.NORMAL || world.getTime() >= 12541 || world.isThundering()) return;
        // The event is cancelled only when the respawn point was actually set, so vanilla bed
        // handling still runs otherwise.
        if (RespawnPoints.set(player, block.getLocation())) {
            event.setCancelled(true);
            send(player, Messages.HOME_BED_SET);
        }
    }

    /**
     * Any material whose name ends in "_BED" counts as a bed.
     */
    private static boolean isBed(Material material) {
        return material != null && material.name().endsWith("_BED");
    }

    /**
     * Captures the storage revision and position at prompt time. `expires` is in epoch
     * milliseconds.
     */
    private record Confirmation(boolean warp, String name, long revision, SavedLocation point, long expires) {}
    /**
     * Parsed config: a base home limit of 0 to 1000 (default 1), per-UUID overrides of 0 to 1000,
     * confirmation windows of 1 to 300 seconds stored in milliseconds (default 30), and the
     * compass flag (default false).
     */
    private record Settings(int base, Map<UUID, Integer> overrides, long homeConfirm, long warpConfirm, boolean compassTowardsHome) {
        static Settings read(PluginStart plugin) {
            FileConfiguration c = plugin.getConfig();
            Map<UUID, Integer> overrides = new HashMap<>();
            // When `homes` or `warps` is set, it must be a section. A scalar value there aborts
            // the read with IllegalArgumentException.
            for (String parent : List.of("homes", "warps")) if (c.isSet(parent) && !(c.get(parent) instanceof ConfigurationSection)) throw new IllegalArgumentException(parent + " must be a configuration section");
            ConfigurationSection sec = c.getConfigurationSection("homes.staff-overrides");
            if (c.isSet("homes.staff-overrides") && sec == null) throw new IllegalArgumentException("homes.staff-overrides must be a UUID-to-limit section");
            // A malformed UUID key makes `UUID.fromString` throw IllegalArgumentException, which
            // `reloadSettings` turns into keeping the old settings.
            if (sec != null) for (String key : sec.getKeys(false)) overrides.put(UUID.fromString(key), integer(sec.get(key), "staff override", 0, 1000));
            return new Settings(integer(c.get("homes.default-limit", 1), "default home limit", 0, 1000), Map.copyOf(overrides),
                integer(c.get("homes.overwrite-confirm-seconds", 30), "home confirmation", 1, 300) * 1000L,
                integer(c.get("warps.overwrite-confirm-seconds", 30), "warp confirmation", 1, 300) * 1000L,
                c.getBoolean("homes.compass-towards-home-perm", false));
        }
        /**
         * Accepts only finite Numbers with a whole value, within the inclusive range. For example,
         * 2.0 gives 2, while 2.5, the string "5" and NaN all throw.
         */
        private static int integer(Object value, String name, int min, int max) {
            if (!(value instanceof Number number) || !(Double.isFinite(number.doubleValue()) && number.doubleValue() == number.intValue() && number.intValue() >= min && number.intValue() <= max)) throw new IllegalArgumentException(name + " must be an integer from " + min + " to " + max);
            return number.intValue();
        }
    }
    /**
     * Per-player state, touched only on the server thread. `homes` is swapped whole, while
     * `revisions` is changed in place.
     */
    private static final class Session {
        final Player player; Map<String, SavedLocation> homes = Map.of(); final Map<String, Long> revisions = new HashMap<>();
        /**
         * The stored limit override; -1 means none.
         */
        int dbOverride = -1;
        /**
         * `loaded` opens the session to commands, `busy` marks a running storage operation, and
         * `confirmation` holds at most one pending overwrite prompt.
         */
        boolean loaded, busy; Confirmation confirmation;
        Session(Player player) { this.player = player; }
    }
    /**
     * A Supplier that may throw SQLException. `query` catches both SQLException and
     * RuntimeException from it.
     */
    @FunctionalInterface private interface Read<T> { T get() throws SQLException; }
}
