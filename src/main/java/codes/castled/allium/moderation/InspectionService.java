/*
 * Opens plugin-owned chest GUIs that mirror another player's inventory or ender chest, and turns a
 * viewer's edits into slot writes. The data comes live from an online target, or from the player
 * data file of an offline one. Commands resolve the target, pick online or offline mode, and
 * register a session in maps keyed by session id, target and viewer. An editable session also
 * claims one exclusive slot per target and inventory type. Clicks and drags schedule a flush on
 * the server thread. The flush diffs the GUI against the session's last synced baseline and writes
 * only the changed slots, either straight to the live inventory or through a hash-checked save on
 * the IO executor. A repeating timer resyncs online views, while join, quit, death and pre-login
 * handlers flush or abort sessions and fence logins against pending offline writes.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandUsageCard;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.gui.GuiIcons;
import codes.castled.allium.gui.PanelMoves;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /invsee} and {@code /enderchest} inspection and editing.
 *
 * <p>Edits are made in a plugin-owned GUI. A scheduled flush diffs the GUI against the last synced
 * baseline and writes only the changed slots back: to the live inventory for online targets, or
 * through a hash-checked read-modify-write of the player data file for offline targets. Offline
 * sessions are aborted when the target logs in, and logins wait briefly for pending offline writes.
 */
public final class InspectionService implements Listener {

    /**
     * Base permission for /invsee; edit access and offline access each need their own node on top
     * of it.
     */
    public static final String PERMISSION_INVSEE = "allium.invsee";
    public static final String PERMISSION_INVSEE_EDIT = "allium.invsee.edit";
    public static final String PERMISSION_INVSEE_OFFLINE = "allium.invsee.offline";
    public static final String PERMISSION_ENDERCHEST = "allium.enderchest";
    public static final String PERMISSION_ENDERCHEST_OTHERS = "allium.enderchest.others";
    public static final String PERMISSION_ENDERCHEST_EDIT = "allium.enderchest.edit";
    public static final String PERMISSION_ENDERCHEST_OFFLINE = "allium.enderchest.offline";
    /**
     * Used as the whole moderation policy when no discipline service is given, and lets the online
     * refresh skip its policy recheck.
     */
    public static final String PERMISSION_BYPASS = "allium.moderation.bypass";

    /**
     * Upper bound, in milliseconds, both for how long a pre-login waits for pending offline writes
     * and for the login fence handed to the offline store.
     */
    private static final long LOGIN_FENCE_TIMEOUT_MILLIS = 5_000L;
    /**
     * Period of the online refresh timer, used as both the initial delay and the repeat interval.
     */
    private static final long ONLINE_REFRESH_MILLIS = 150L;

    private final PluginStart plugin;
    private final ModerationRepository repository;
    /**
     * Null when the offline codec could not be built; every offline path checks for null and
     * refuses instead of failing.
     */
    private final OfflinePlayerDataStore offlineStore;
    /** Asynchronous file and database work. */
    private final Executor io;
    /**
     * Decides whether a sender may inspect a target; checked on open and again on every online
     * refresh unless the viewer has the bypass permission.
     */
    private final BiPredicate<CommandSender, UUID> canModeratePolicy;
    /**
     * By default true while the player is busy in the mail or kits module; a busy target refuses
     * edits, and a busy viewer cannot open their own ender chest.
     */
    private final Predicate<Player> busyPolicy;
    /**
     * True when offline edits of a target must be refused; tested on the IO thread before an
     * editable offline open, before each offline save and during offline clears.
     */
    private final Predicate<UUID> offlineHoldPolicy;
    /**
     * A supplier, so the name service is fetched at each lookup; a null result falls back to an
     * exact lookup among online players.
     */
    private final Supplier<PlayerNameService> nameService;

    /** Exclusive mutable-session identity: one writer per target and inventory type. */
    public record SessionKey(UUID targetUuid, InspectionLayout.InspectionType type) {
    }

    /**
     * The plugin-owned holder that marks an inspection GUI. It carries the immutable identity of the
     * open inspection; the session state lives in {@link #sessionsById} and is looked up by id.
     */
    public static final class InspectionHolder implements InventoryHolder {

        /**
         * Key into sessionsById; the holder carries no mutable session state, only the identity
         * fixed at creation.
         */
        private final UUID sessionId;
        private final InspectionLayout.InspectionType type;
        private final InspectionLayout.InspectionMode mode;
        private final boolean editable;
        /**
         * Null until bind is called right after createInventory.
         */
        private Inventory inventory;

        InspectionHolder(UUID sessionId, InspectionLayout.InspectionType type,
                         InspectionLayout.InspectionMode mode, boolean editable) {
            this.sessionId = sessionId;
            this.type = type;
            this.mode = mode;
            this.editable = editable;
        }

        public UUID sessionId() {
            return sessionId;
        }

        public InspectionLayout.InspectionType type() {
            return type;
        }

        public InspectionLayout.InspectionMode mode() {
            return mode;
        }

        public boolean editable() {
            return editable;
        }

        /** Bind the real inventory immediately after creation so {@link #getInventory()} is live. */
        void bind(Inventory inventory) {
            // Must run before the GUI is shown, otherwise getInventory returns null for this
            // holder.
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** State of one open inspection GUI. */
    private static final class InspectionSession {
        /**
         * Random per session, so a reopened GUI never resolves to an older session's state.
         */
        final UUID sessionId = UUID.randomUUID();
        /**
         * Kept as a Player reference for messages, window checks and permission rechecks for as
         * long as the session lives.
         */
        final Player viewer;
        final UUID viewerUuid;
        final String viewerName;
        final UUID targetUuid;
        final String targetName;
        final InspectionLayout.InspectionType type;
        final InspectionLayout.InspectionMode mode;
        final boolean editable;
        final InspectionHolder holder;

        /**
         * Set just before the session becomes active; stays null while an offline load is still
         * running.
         */
        Inventory gui;
        /**
         * Set true once the GUI is built and cleared by unregisterSession; the handlers ignore or
         * lock sessions that are not active.
         */
        volatile boolean active;
        /** true while a reconcile task is queued for this session (debounce). */
        volatile boolean flushScheduled;
        /** true only while this editable session publishes itself as an external-write guard. */
        volatile boolean guardActive;
        /**
         * a player data file write is in flight on the IO executor. At most one is ever outstanding;
         * edits that land meanwhile only schedule a follow-up flush, which runs against the new
         * baseline once the current write commits.
         */
        volatile boolean writeInFlight;
        /** set once the session has been aborted. */
        volatile boolean aborted;
        /** offline slots successfully persisted this open (sent to the viewer as a summary on close). */
        int savedChanges;
        /** the viewer closed the GUI while a write was in flight; print the summary on commit. */
        boolean summaryPending;

        /**
         * Target's selected hotbar slot for INVSEE and -1 for ENDERCHEST; it decides where the
         * main-hand field and held marker sit, and INVSEE values pass through validHeld before the
         * icon uses them.
         */
        int held = -1;
        /** Optional back control supplied by the caller (INVSEE only). */
        @Nullable
        BackButton back;
        /** What the GUI currently shows (the reconcile baseline, player-slot indexed). */
        ItemStack[] lastSyncedSlots;
        /** Offline only: the loaded raw data and its content hash. */
        byte[] currentRawBytes;
        /**
         * Hash handed to each save as the expected value; after a successful write it becomes the
         * saved hash, so the next write checks against this session's own last write.
         */
        byte[] currentHash;
        /**
         * Passed unchanged to every save along with the raw bytes.
         */
        Map<String, String> bukkitValues;
        /** Offline sessions: completed when a pending flush settles; {@code onPreLogin} waits on it. */
        CompletableFuture<Void> loginFlushFuture;

        /**
         * Names pass through safeName once here, so later messages and audit rows reuse the
         * cleaned values.
         */
        InspectionSession(Player viewer, UUID targetUuid, String targetName,
                          InspectionLayout.InspectionType type, InspectionLayout.InspectionMode mode,
                          boolean editable) {
            this.viewer = viewer;
            this.viewerUuid = viewer.getUniqueId();
            this.viewerName = MessagingService.safeName(viewer.getName());
            this.targetUuid = targetUuid;
            this.targetName = MessagingService.safeName(targetName);
            this.type = type;
            this.mode = mode;
            this.editable = editable;
            // The holder gets this session's id, so the click handlers can find this state from
            // the GUI alone.
            this.holder = new InspectionHolder(sessionId, type, mode, editable);
        }

        /**
         * Builds a new record on each call; record equality is what lets it act as a map key.
         */
        SessionKey key() {
            return new SessionKey(targetUuid, type);
        }
    }

    /** Exclusive session registry: only editable sessions participate. */
    private final Map<SessionKey, InspectionSession> activeMutableSessions = new ConcurrentHashMap<>();
    /** Every open session (including read-only views) by id — resolves the holder's session id. */
    private final Map<UUID, InspectionSession> sessionsById = new ConcurrentHashMap<>();
    /**
     * Sessions per target, used by the join, quit, death and pre-login handlers; unregisterSession
     * removes a list once it is empty.
     */
    private final Map<UUID, CopyOnWriteArrayList<InspectionSession>> sessionsByTarget = new ConcurrentHashMap<>();
    /**
     * Sessions per viewer, used when a viewer quits to flush and close everything they have open.
     */
    private final Map<UUID, CopyOnWriteArrayList<InspectionSession>> sessionsByViewer = new ConcurrentHashMap<>();
    /**
     * Targets with at least one active session whose guardActive flag is set; while a target is in
     * here, its own clicks, drags, drops, swaps, pickups, consumes and hotbar changes are
     * cancelled.
     */
    private final Set<UUID> activeTargetGuards = ConcurrentHashMap.newKeySet();
    /**
     * Viewers that already have an updateInventory queued, so a burst of clicks produces a single
     * resync.
     */
    private final Set<UUID> resyncQueued = ConcurrentHashMap.newKeySet();

    /**
     * Handle of the repeating refresh task; cancelled and cleared by disable.
     */
    private TaskHandle refreshHandle;
    /**
     * Starts true so nothing runs before enable; scheduleOnServer drops tasks while it is set.
     */
    private volatile boolean closed = true;
    /**
     * Lets only one offline clear batch run at a time; it is reset in a finally block, or at once
     * when the executor refuses the batch.
     */
    private final AtomicBoolean offlineClearRunning = new AtomicBoolean();
    /** True only after the startup codec self-test passes. */
    private volatile boolean offlineEditingEnabled = false;

    /** GUI slot of the back button. */
    static final int BACK_BUTTON_SLOT = 44;

    /**
     * Wires the default offline store, busy and hold policies and name supplier; without a
     * discipline service, moderation falls back to the bypass permission alone.
     */
    public InspectionService(PluginStart plugin, ModerationRepository repository,
                             DisciplineService discipline, Executor io) {
        this(plugin, repository, createOfflineStore(plugin), io,
                discipline != null
                        ? discipline::canModerate
                        : (sender, target) -> sender.hasPermission(PERMISSION_BYPASS),
                defaultBusyPolicy(plugin),
                defaultOfflineHoldPolicy(plugin, repository),
                plugin::getPlayerNames);
    }

    /** Package-visible constructor with injectable policies and the default hold policy. */
    InspectionService(PluginStart plugin, ModerationRepository repository,
                      OfflinePlayerDataStore offlineStore, Executor io,
                      BiPredicate<CommandSender, UUID> canModeratePolicy, Predicate<Player> busyPolicy,
                      Supplier<PlayerNameService> nameService) {
        // Same as the full constructor, with the database-backed default hold policy.
        this(plugin, repository, offlineStore, io, canModeratePolicy, busyPolicy,
                defaultOfflineHoldPolicy(plugin, repository), nameService);
    }

    /** Package-visible constructor with an injectable offline hold policy. */
    InspectionService(PluginStart plugin, ModerationRepository repository,
                      @Nullable OfflinePlayerDataStore offlineStore, Executor io,
                      BiPredicate<CommandSender, UUID> canModeratePolicy, Predicate<Player> busyPolicy,
                      Predicate<UUID> offlineHoldPolicy, Supplier<PlayerNameService> nameService) {
        // Every dependency except the offline store is required; a null offline store only
        // disables offline access.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.offlineStore = offlineStore;
        this.io = Objects.requireNonNull(io, "io");
        this.canModeratePolicy = Objects.requireNonNull(canModeratePolicy, "canModeratePolicy");
        this.busyPolicy = Objects.requireNonNull(busyPolicy, "busyPolicy");
        this.offlineHoldPolicy = Objects.requireNonNull(offlineHoldPolicy, "offlineHoldPolicy");
        this.nameService = Objects.requireNonNull(nameService, "nameService");
    }

    @Nullable
    private static OfflinePlayerDataStore createOfflineStore(PluginStart plugin) {
        try {
            return new OfflinePlayerDataStore(PlayerDataFiles.directory(plugin.getServer()),
                    new CraftBukkitPlayerDataCodec(plugin.getServer()));
        } catch (RuntimeException | LinkageError err) {
            plugin.logger().severe("Offline playerdata codec initialization FAILED; offline /invsee "
                    + "and /enderchest editing is DISABLED: " + err.getMessage());
            return null;
        }
    }

    /**
     * Each test runs a database query, so callers invoke it from the IO executor; any SQLException
     * is logged and counts as a hold.
     */
    private static Predicate<UUID> defaultOfflineHoldPolicy(PluginStart plugin, ModerationRepository repository) {
        return targetUuid -> {
            try {
                return repository.hasPendingWorkflowHold(targetUuid);
            } catch (SQLException err) {
                plugin.logger().warning("Refusing offline edit for " + targetUuid
                        + ": could not check pending holds: " + err.getMessage());
                return true;   // fail closed
            }
        };
    }

    /**
     * Looks the modules up on each test, so modules enabled or disabled later are honoured; with
     * no module manager a player is never busy.
     */
    private static Predicate<Player> defaultBusyPolicy(PluginStart plugin) {
        return player -> {
            if (plugin.getModuleManager() == null) return false;
            AbstractModule mailEntry = plugin.getModuleManager().getModule("mail");
            if (mailEntry instanceof MailModule mailModule && mailModule.isEnabled()
                    && mailModule.mail() != null && mailModule.mail().busy(player)) {
                return true;
            }
            AbstractModule kitsEntry = plugin.getModuleManager().getModule("kits");
            return kitsEntry instanceof KitsModule kitsModule && kitsModule.isEnabled()
                    && kitsModule.kits() != null && kitsModule.kits().busy(player);
        };
    }

    /**
     * False until enable runs a passing self-test, and false for good when the store is null.
     */
    public boolean isOfflineEditingEnabled() {
        return offlineEditingEnabled;
    }

    /**
     * Opens the service: decides offline editing, registers listeners, marks already connected
     * players online, then starts the refresh timer.
     */
    public void enable() {
        closed = false;
        // Offline editing is enabled only when the codec self-test passes.
        if (offlineStore == null) {
            offlineEditingEnabled = false;
        } else {
            try {
                // A failing self-test still allows read-only offline views; only editable offline
                // opens and offline writes are refused.
                offlineStore.runCodecSelfTest();
                offlineEditingEnabled = true;
            } catch (IOException | RuntimeException | LinkageError err) {
                offlineEditingEnabled = false;
                plugin.logger().severe("Offline playerdata codec startup self-test FAILED; disabling offline "
                        + "/invsee and /enderchest editing: " + err.getMessage());
            }
        }
        // Listeners are registered before players are marked online, so a join in between still
        // reaches onPlayerJoin.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Mark players that are already connected (e.g. after a reload). A JOIN after enable marks the rest.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online != null && online.isOnline() && offlineStore != null) {
                offlineStore.markOnline(online.getUniqueId());
            }
        }
        // Periodically refresh open online sessions from the live target.
        if (plugin.getScheduler() != null) {
            // The task returns false once closed is set and true otherwise, and calls the refresh
            // on the server thread every period.
            refreshHandle = plugin.getScheduler().repeatOnServer(() -> {
                if (closed) return false;
                refreshOnlineSessions();
                return true;
            }, ONLINE_REFRESH_MILLIS, ONLINE_REFRESH_MILLIS);
        }
    }

    /**
     * Shuts the service down: closed is set first, then sessions are flushed where pending and
     * closed, listeners and all maps are cleared, and a pooled executor is drained.
     */
    public void disable() {
        closed = true;
        if (refreshHandle != null) {
            refreshHandle.cancel();
            refreshHandle = null;
        }
        // Flush pending edits, then close every session.
        for (InspectionSession session : List.copyOf(sessionsById.values())) {
            if (session.editable && session.flushScheduled) {
                if (session.mode == InspectionLayout.InspectionMode.ONLINE) {
                    flushOnlineSession(session);
                } else if (session.mode == InspectionLayout.InspectionMode.OFFLINE) {
                    flushOfflineSession(session);
                }
            }
            // closeWindow true also closes the viewer's window when it still shows this GUI.
            closeAndUnregisterSession(session, true, "plugin-disable");
        }
        // Unregistered after the sessions are closed, so the close events they trigger are still
        // delivered to this listener.
        HandlerList.unregisterAll(this);
        activeMutableSessions.clear();
        sessionsById.clear();
        sessionsByTarget.clear();
        sessionsByViewer.clear();
        activeTargetGuards.clear();
        // When the io executor is a pool, drain queued loads/writes before returning.
        if (io instanceof ExecutorService pool) {
            pool.shutdown();
            try {
                if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                    plugin.logger().warning("Inspection executor did not drain within 5s; forcing shutdown.");
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and forces the pool down instead of waiting.
                Thread.currentThread().interrupt();
                pool.shutdownNow();
            }
        }
    }

    public void reloadSettings() {
        // Nothing to reload.
    }

    // ===================================================================================
    //  Command dispatch + open pipeline
    // ===================================================================================

    /** /invsee <player> */
    public void dispatchInvsee(CommandSender sender, String[] args) {
        // Same command with no back control.
        dispatchInvsee(sender, args, null);
    }

    /**
     * A "return to previous page" control rendered in the GUI. {@code lore} is the short label shown
     * on hover; {@code action} runs when the control is clicked.
     */
    public record BackButton(String lore, Runnable action) {
    }

    /**
     * /invsee <player>, optionally with a back control. When {@code back} is non-null it is placed in
     * the last slot of the {@code /invsee} GUI; clicking it runs {@code back.action()}.
     */
    public void dispatchInvsee(CommandSender sender, String[] args, @Nullable BackButton back) {
        // Only a player can hold an inventory view, so console and other senders are refused.
        if (!(sender instanceof Player viewer)) {
            send(sender, Messages.PLAYER_ONLY);
            return;
        }
        if (closed) {
            send(viewer, Messages.INSPECT_UNAVAILABLE);
            return;
        }
        // Exactly one argument is accepted.
        if (args.length != 1) {
            CommandUsageCard.sendInvalid(plugin, viewer, "invsee", "invsee", "/invsee <player>");
            return;
        }
        if (!viewer.hasPermission(PERMISSION_INVSEE)) {
            send(viewer, Messages.NO_PERMISSION);
            return;
        }
        String rawTarget = MessagingService.safeName(args[0]);
        // Refuses self-inspection by name early; a name that still resolves to the viewer's UUID
        // is caught later in handleTargetResolution.
        if (rawTarget.equalsIgnoreCase(viewer.getName())) {
            send(viewer, Messages.INSPECT_SELF);
            return;
        }
        // INVSEE is the only type that takes a back control.
        resolveAndOpen(viewer, rawTarget, InspectionLayout.InspectionType.INVSEE, back);
    }

    /** /enderchest [player] */
    public void dispatchEnderchest(CommandSender sender, String[] args) {
        // Only a player can open an ender chest view.
        if (!(sender instanceof Player viewer)) {
            send(sender, Messages.PLAYER_ONLY);
            return;
        }
        if (closed) {
            send(viewer, Messages.INSPECT_UNAVAILABLE);
            return;
        }
        // Zero or one argument is accepted.
        if (args.length > 1) {
            CommandUsageCard.sendInvalid(plugin, viewer, "enderchest", "enderchest", "/enderchest [player]");
            return;
        }
        if (!viewer.hasPermission(PERMISSION_ENDERCHEST)) {
            send(viewer, Messages.NO_PERMISSION);
            return;
        }
        // No argument, or the viewer's own name, opens the native ender chest and needs no
        // session.
        if (args.length == 0 || args[0].equalsIgnoreCase(viewer.getName())) {
            openSelfEnderchest(viewer);
            return;
        }
        // The others permission is only checked after the self case, so it is not needed for one's
        // own chest.
        if (!viewer.hasPermission(PERMISSION_ENDERCHEST_OTHERS)) {
            send(viewer, Messages.NO_PERMISSION);
            return;
        }
        String rawTarget = MessagingService.safeName(args[0]);
        // Ender chest views never get a back control.
        resolveAndOpen(viewer, rawTarget, InspectionLayout.InspectionType.ENDERCHEST, null);
    }

    /** Open the viewer's own ender chest natively. */
    private void openSelfEnderchest(Player viewer) {
        // Nothing opens while the service is closed or the viewer has left.
        if (closed || !viewer.isOnline()) return;
        // Refused while the viewer is busy, or while someone holds an editable ENDERCHEST session
        // on this viewer, so their own edits cannot race the moderator's flushes.
        if (busyPolicy.test(viewer)
                || activeMutableSessions.containsKey(new SessionKey(viewer.getUniqueId(),
                InspectionLayout.InspectionType.ENDERCHEST))) {
            send(viewer, Messages.INSPECT_BUSY);
            return;
        }
        // Opens the live ender chest directly; there is no session, flush or guard for this case.
        viewer.openInventory(viewer.getEnderChest());
        String viewerName = MessagingService.safeName(viewer.getName());
        // Audited as a SELF-mode open with access editable and detail self.
        String detail = InspectionLayout.formatAuditDetail(InspectionLayout.InspectionType.ENDERCHEST,
                InspectionLayout.InspectionMode.SELF, true, "self", List.of());
        logInspection("ENDERCHEST_OPEN", viewerName, viewer.getUniqueId(), viewerName, detail);
    }

    /**
     * Resolves a name to a target and opens a session; with a name service the lookup may finish
     * off the server thread, so the result is handed back through runOnServer before any Bukkit
     * call.
     */
    private void resolveAndOpen(Player viewer, String rawTarget, InspectionLayout.InspectionType type,
                                @Nullable BackButton back) {
        PlayerNameService names = nameService.get();
        // Without a name service, only exact online names the viewer can see resolve; all others
        // go on as not found.
        if (names == null) {
            Player exact = findVisibleExactOnline(viewer, rawTarget);
            if (exact == null) {
                // An unresolved name leads to the offline-permission check and, if that passes,
                // the offline-unavailable message.
                handleTargetResolution(viewer, rawTarget, Optional.empty(), type, back);
            } else {
                // Builds a cache entry stamped with the current time, in the same shape the name
                // service returns.
                handleTargetResolution(viewer, rawTarget, Optional.of(new NameCache.Entry(
                        exact.getUniqueId(), exact.getName(), System.currentTimeMillis())), type, back);
            }
            return;
        }
        try {
            // The callback checks closed and the viewer again, since the viewer may leave while
            // the lookup runs; a lookup error only shows the unavailable message.
            names.resolve(rawTarget).whenComplete((found, error) -> runOnServer(() -> {
                if (closed || !viewer.isOnline()) return;
                if (error != null) {
                    send(viewer, Messages.INSPECT_UNAVAILABLE);
                    return;
                }
                // A null result is treated the same as an empty Optional.
                handleTargetResolution(viewer, rawTarget, found == null ? Optional.empty() : found, type, back);
            }));
        } catch (RejectedExecutionException rejected) {
            send(viewer, Messages.INSPECT_UNAVAILABLE);
        }
    }

    @Nullable
    private Player findVisibleExactOnline(Player viewer, String name) {
        Player exact = plugin.getServer().getPlayerExact(name);
        return exact != null && exact.isOnline() && PlayerNameVisibility.canSeeTarget(viewer, exact)
                ? exact : null;
    }

    /** Decides online / offline / refused. */
    private void handleTargetResolution(Player viewer, String rawTarget,
                                        Optional<NameCache.Entry> resolved,
                                        InspectionLayout.InspectionType type,
                                        @Nullable BackButton back) {
        // Checked again because this may run a tick or more after the command.
        if (closed || !viewer.isOnline()) return;
        // Permissions are checked again as for a view of another player, since they may have
        // changed during resolution.
        if (!hasOpenCommandPermission(viewer, type, true)) {
            send(viewer, Messages.NO_PERMISSION);
            return;
        }

        // An unknown name still requires the offline permission, so a viewer without it sees the
        // permission message instead of learning whether the player exists.
        if (resolved.isEmpty()) {
            if (handleOfflineOrHiddenDenial(viewer, rawTarget, type)) {
                send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", rawTarget);
            }
            return;
        }

        NameCache.Entry entry = resolved.get();
        UUID targetId = entry.uuid();
        String targetName = MessagingService.safeName(entry.name());

        // A name that resolves to the viewer: INVSEE is refused, while ENDERCHEST falls back to
        // the native self view.
        if (targetId.equals(viewer.getUniqueId())) {
            if (type == InspectionLayout.InspectionType.INVSEE) {
                send(viewer, Messages.INSPECT_SELF);
            } else {
                openSelfEnderchest(viewer);
            }
            return;
        }

        // A target that is online but hidden from the viewer goes through the offline checks, yet
        // its data file is never opened while it is actually connected.
        Player online = plugin.getServer().getPlayer(targetId);
        boolean actuallyOnline = online != null && online.isOnline();
        boolean visibleOnline = actuallyOnline && PlayerNameVisibility.canSeeTarget(viewer, online);
        if (!visibleOnline) {
            // Without the offline permission the denial message has already been sent.
            if (!handleOfflineOrHiddenDenial(viewer, targetName, type)) return;
            if (offlineStore == null) {
                send(viewer, Messages.INSPECT_UNAVAILABLE);
                return;
            }
            // Refuses when the target is actually connected or the store reports it online or
            // fenced for a login.
            if (actuallyOnline || offlineStore.isOnlineOrFenced(targetId)) {
                send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
                return;
            }
            // The moderation policy is checked before any file is touched.
            if (!canModeratePolicy.test(viewer, targetId)) {
                send(viewer, Messages.DISCIPLINE_EXEMPT);
                return;
            }
            // Editing depends only on the edit permission; a viewer without it still gets a
            // read-only view.
            boolean editable = viewer.hasPermission(editPermission(type));
            // An editable offline open is refused outright when offline editing is off, rather
            // than downgraded to read-only.
            if (editable && !offlineEditingEnabled) {
                send(viewer, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
                return;
            }
            openOfflineSession(viewer, targetId, targetName, type, editable, back);
            return;
        }
        // For visible online targets, the moderation policy is checked after the offline branch
        // has been ruled out.
        if (!canModeratePolicy.test(viewer, targetId)) {
            send(viewer, Messages.DISCIPLINE_EXEMPT);
            return;
        }

        // Refuse /invsee on a target that is currently dead.
        if (type == InspectionLayout.InspectionType.INVSEE && online.isDead()) {
            // INVSEE of a dead target is refused at open time; the refresh and flush paths abort
            // for the same reason later.
            send(viewer, Messages.INSPECT_TARGET_DEAD_OPEN, "{player}", MessagingService.safeName(online.getName()));
            return;
        }

        // Only an editable open checks whether the target is busy; read-only views open
        // regardless.
        boolean editable = viewer.hasPermission(editPermission(type));
        if (editable && busyPolicy.test(online)) {
            send(viewer, Messages.INSPECT_BUSY);
            return;
        }

        // Reached only for a visible, online, moderatable target.
        openOnlineSession(viewer, online, type, editable, back);
    }

    /**
     * Returns true when the viewer holds the offline permission for this type; otherwise sends the
     * message naming the missing permission and returns false.
     */
    private boolean handleOfflineOrHiddenDenial(Player viewer, String targetName,
                                                InspectionLayout.InspectionType type) {
        String offlinePerm = offlinePermission(type);
        if (!viewer.hasPermission(offlinePerm)) {
            send(viewer, Messages.INSPECT_OFFLINE_REQUIRED, "{permission}", offlinePerm);
            return false;
        }
        return true;
    }

    // ===================================================================================
    //  Online / offline open
    // ===================================================================================

    private void openOnlineSession(Player viewer, Player target, InspectionLayout.InspectionType type,
                                   boolean editable, @Nullable BackButton back) {
        // Opens a session on a live target: claim the exclusive slot if editable, snapshot the
        // target, build the GUI, register, open and audit.
        InspectionSession session = new InspectionSession(
                viewer, target.getUniqueId(), target.getName(), type,
                InspectionLayout.InspectionMode.ONLINE, editable);
        // Set before buildGui, which places the back button when it is non-null.
        session.back = back;
        // putIfAbsent claims the exclusive editable slot for this target and type; a second editor
        // gets the busy message, while read-only views never enter the registry.
        if (editable && activeMutableSessions.putIfAbsent(session.key(), session) != null) {
            send(viewer, Messages.INSPECT_BUSY);
            return;
        }

        try {
            // The snapshot holds clones, so the GUI never shares item objects with the live
            // target.
            ItemStack[] snapshot = readLiveTargetSlots(target, type);
            // INVSEE records the target's selected hotbar slot, because the GUI layout depends on
            // it.
            session.held = type == InspectionLayout.InspectionType.INVSEE
                    ? target.getInventory().getHeldItemSlot() : -1;
            Inventory gui = buildGui(session, snapshot);
            session.gui = gui;
            // The baseline is a separate clone from what the GUI received, so GUI edits cannot
            // change it.
            session.lastSyncedSlots = cloneSlots(snapshot);
            session.active = true;

            // Registered before openInventory, so any click on the new window finds the session by
            // id.
            registerSession(session);
            viewer.openInventory(gui);
            String detail = InspectionLayout.formatAuditDetail(type, InspectionLayout.InspectionMode.ONLINE,
                    editable, "open", List.of());
            logInspection(openAction(type), session.viewerName, session.targetUuid, session.targetName, detail);
        } catch (RuntimeException error) {
            // On any failure the exclusive claim and registry entries are released before the
            // error is rethrown.
            unregisterSession(session);
            throw error;
        }
    }

    /**
     * Opens a session from the target's data file: claim the exclusive slot, load and check on the
     * IO executor, then build and open the GUI back on the server thread.
     */
    private void openOfflineSession(Player viewer, UUID targetUuid, String targetName,
                                    InspectionLayout.InspectionType type, boolean editable,
                                    @Nullable BackButton back) {
        if (offlineStore == null) {
            send(viewer, Messages.INSPECT_UNAVAILABLE);
            return;
        }
        if (editable && !offlineEditingEnabled) {
            send(viewer, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
            return;
        }
        InspectionSession session = new InspectionSession(
                viewer, targetUuid, targetName, type, InspectionLayout.InspectionMode.OFFLINE, editable);
        session.back = back;
        // The claim is taken before the asynchronous load, so two editors opening at once cannot
        // both pass.
        if (editable && activeMutableSessions.putIfAbsent(session.key(), session) != null) {
            send(viewer, Messages.INSPECT_BUSY);
            return;
        }
        try {
            // Every refusal inside this task releases the claim on the server thread with
            // remove(key, session), so only this session's own claim is removed.
            io.execute(() -> {   // file read + version compare only
            // Checked first so no file is read for a target that is online or fenced for login.
            if (closed || offlineStore.isOnlineOrFenced(targetUuid)) {
                runOnServer(() -> {
                    activeMutableSessions.remove(session.key(), session);
                    if (viewer.isOnline()) send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
                });
                return;
            }
            // The database-backed hold check blocks, which is why it runs here and not on the
            // server thread.
            if (editable && offlineHoldPolicy.test(targetUuid)) {   // hold check runs on the IO thread
                runOnServer(() -> {
                    activeMutableSessions.remove(session.key(), session);
                    if (viewer.isOnline()) send(viewer, Messages.INSPECT_OFFLINE_HOLD, "{player}", targetName);
                });
                return;
            }
            OfflinePlayerDataStore.LoadedSnapshot loaded;
            try {
                // Returns the slots together with the raw bytes, hash and bukkit values that later
                // saves build on.
                loaded = offlineStore.load(targetUuid, type);
            } catch (FileNotFoundException | OfflinePlayerDataStore.LoginFencedException none) {
                runOnServer(() -> {
                    activeMutableSessions.remove(session.key(), session);
                    if (viewer.isOnline()) {
                        send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
                    }
                });
                return;
            } catch (PlayerDataCodec.DataVersionTooNewException newer) {
                plugin.logger().warning("Refused offline " + type + " for " + targetName
                        + " (" + targetUuid + "): " + newer.getMessage());
                runOnServer(() -> {
                    activeMutableSessions.remove(session.key(), session);
                    if (viewer.isOnline()) {
                        send(viewer, Messages.INSPECT_OFFLINE_NEWER_VERSION, "{player}", targetName);
                    }
                });
                return;
            } catch (IOException | RuntimeException corrupt) {
                plugin.logger().warning("Corrupt offline player data for " + targetName
                        + " (" + targetUuid + "): " + corrupt.getMessage());
                runOnServer(() -> {
                    activeMutableSessions.remove(session.key(), session);
                    if (viewer.isOnline()) {
                        send(viewer, Messages.INSPECT_OFFLINE_CORRUPT, "{player}", targetName);
                    }
                });
                return;
            }
            // Editing requires the file's DataVersion to equal the server's exactly; a read-only
            // view of a different version still opens, unless load already refused a newer one.
            int serverDataVersion = offlineStore.currentDataVersion();
            if (editable && loaded.dataVersion() != serverDataVersion) {
                plugin.logger().warning("Refused offline " + type + " edit for " + targetName
                        + " (" + targetUuid + "): DataVersion " + loaded.dataVersion()
                        + " != server DataVersion " + serverDataVersion);
                runOnServer(() -> {
                    activeMutableSessions.remove(session.key(), session);
                    if (viewer.isOnline()) {
                        send(viewer, Messages.INSPECT_OFFLINE_VERSION_REWRITE, "{player}", targetName);
                    }
                });
                return;
            }
            // Back on the server thread: re-check everything before opening the GUI.
            runOnServer(() -> {
                // Looked up again because the target may have joined while the file was read.
                Player onlineNow = plugin.getServer().getPlayer(targetUuid);
                // Everything that could have changed during the load is checked again: shutdown,
                // the viewer's presence, permissions, offline editing, and whether the target is
                // now online or fenced.
                if (closed || !viewer.isOnline()
                        || !hasOfflineOpenPermission(viewer, type, editable)
                        || (editable && !offlineEditingEnabled)
                        || (onlineNow != null && onlineNow.isOnline())
                        || offlineStore.isOnlineOrFenced(targetUuid)) {
                    activeMutableSessions.remove(session.key(), session);
                    // Only the target-online and edit-disabled cases get a message; a lost
                    // permission, a viewer who left, or a closed service end without one.
                    if (viewer.isOnline() && onlineNow != null && onlineNow.isOnline()
                            || (viewer.isOnline() && offlineStore.isOnlineOrFenced(targetUuid))) {
                        send(viewer, Messages.INSPECT_OFFLINE_UNAVAILABLE, "{player}", targetName);
                    } else if (viewer.isOnline() && editable && !offlineEditingEnabled) {
                        send(viewer, Messages.INSPECT_OFFLINE_EDIT_DISABLED);
                    }
                    return;
                }
                // The loaded bytes, hash and bukkit values become the base that the first save is
                // checked against.
                session.currentRawBytes = loaded.rawBytes();
                session.currentHash = loaded.sha256();
                session.bukkitValues = loaded.bukkitValues();
                session.lastSyncedSlots = cloneSlots(loaded.slots());
                // INVSEE takes the held slot from the file's selected item slot.
                session.held = type == InspectionLayout.InspectionType.INVSEE ? loaded.selectedItemSlot() : -1;
                Inventory gui = buildGui(session, loaded.slots());
                session.gui = gui;
                session.active = true;

                registerSession(session);
                viewer.openInventory(gui);
                // The message tells the viewer whether the view is editable or read-only.
                send(viewer, Messages.INSPECT_OFFLINE_OPENED,
                        "{player}", targetName,
                        "{inventory}", inventoryLabel(type),
                        "{access}", editable ? "&aeditable" : "&7read-only");
                // The audit detail records the file's DataVersion.
                String detail = InspectionLayout.formatAuditDetail(type,
                        InspectionLayout.InspectionMode.OFFLINE, editable,
                        "dataVersion=" + loaded.dataVersion(), List.of());
                logInspection(openAction(type), session.viewerName, session.targetUuid,
                        session.targetName, detail);
            });
            });
        } catch (RejectedExecutionException rejected) {
            // The executor refused the load, so the claim is released at once on the calling
            // thread.
            activeMutableSessions.remove(session.key(), session);
            send(viewer, Messages.INSPECT_UNAVAILABLE);
        }
    }

    /** Materialise a fresh GUI for this session and apply the clones. */
    private Inventory buildGui(InspectionSession session, ItemStack[] playerSlots) {
        // Creates the GUI for a session and fills it from player-slot-ordered items; ender chests
        // get items only, while INVSEE also gets locked panes, the optional back button and icons.
        String title = InspectionLayout.formatGuiTitle(session.type, session.mode, session.editable,
                session.targetName, ChatColor.DARK_GRAY.toString());
        // The session's holder marks the inventory so the click handlers recognise it, and bind
        // makes the holder return it.
        Inventory gui = plugin.getServer().createInventory(session.holder,
                InspectionLayout.guiSize(session.type), title);
        session.holder.bind(gui);

        if (session.type == InspectionLayout.InspectionType.INVSEE) {
            ItemStack filler = createLockedPane();
            // INVSEE GUI slots 41 to 44 start as locked panes; applySlotsToGui then rewrites slot
            // 41 as the main-hand field, and slot 44 may become the back button.
            for (int slot = 41; slot <= 44; slot++) {
                // Each slot gets its own clone, so no two GUI slots share one stack object.
                gui.setItem(slot, filler.clone());
            }
            // Back control in the last slot (44).
            if (session.back != null) {
                gui.setItem(BACK_BUTTON_SLOT, backButton(session.back));
            }
        }
        // Filled last, so the items and icons overwrite any pane they share a slot with.
        applySlotsToGui(session.type, gui, playerSlots, session.held);
        return gui;
    }

    /**
     * Meta errors are swallowed, leaving a plain arrow; the click is matched by slot number, not
     * by the item, so the control still works.
     */
    private static ItemStack backButton(BackButton back) {
        ItemStack arrow = new ItemStack(Material.ARROW);
        try {
            ItemMeta meta = arrow.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.RED + "Back");
                meta.setLore(List.of(ChatColor.GRAY + back.lore()));
                arrow.setItemMeta(meta);
            }
        } catch (RuntimeException ignored) {
        }
        return arrow;
    }

    /** A filler pane for the locked slots. Never sourced from
     *  player data, so it can never clone an item into the target inventory. */
    private static ItemStack createLockedPane() {
        // A filler icon with a blank name and no lore.
        return GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of());
    }

    /** An explanatory (never cloned-from-player) icon for the mainhand field. */
    private static ItemStack mainHandIcon(int held) {
        // The lore shows the selected hotbar slot as 1-based: held 0 reads as hotbar slot 1 and
        // held 8 as slot 9; an invalid held value gets the not-known line.
        List<String> lore = InspectionLayout.validHeld(held)
                ? List.of("\u00a77Empty: hotbar slot \u00a7f" + (held + 1) + "\u00a77 is selected",
                "\u00a78Place an item here to put it in their hand")
                : List.of("\u00a78The selected hotbar slot is not known");
        // Built fresh from GuiIcons, never from player data, so it cannot turn into a real item.
        return GuiIcons.icon(GuiIcons.Icon.SWORD, "\u00a77Main hand", lore);
    }

    // ===================================================================================
    //  Click guards (top = our holder; otherwise = guarded target)
    // ===================================================================================

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Runs at HIGHEST and skips already cancelled events; the top inventory's holder decides
        // between an inspection GUI and a possible guarded target.
        if (event.getView().getTopInventory().getHolder() instanceof InspectionHolder holder) {
            InspectionSession session = sessionsById.get(holder.sessionId());
            // A marked window whose session is gone, inactive or aborted, or a closed service,
            // stays fully locked.
            if (session == null || !session.active || closed || session.aborted) {
                event.setCancelled(true);   // fail safe: a marked-but-unregistered GUI stays locked
                return;
            }
            // Only the session's own viewer may act; any other clicker is refused.
            if (!(event.getWhoClicked() instanceof Player clicker)
                    || !clicker.getUniqueId().equals(session.viewerUuid)) {
                event.setCancelled(true);
                return;
            }
            // Each click on the GUI queues one client refresh, so the screen is redrawn after
            // cancelled or manually applied changes.
            scheduleResync(clicker);

            // The GUI size splits raw slots: below it is the GUI, above it the viewer's own
            // inventory, and negative values are outside both.
            int topSize = InspectionLayout.guiSize(session.type);
            int rawSlot = event.getRawSlot();
            InventoryAction action = event.getAction();
            ClickType click = event.getClick();

            // A click outside the window has a negative raw slot and counts as neither top nor
            // bottom.
            boolean inTop = rawSlot >= 0 && rawSlot < topSize;
            // locked UI slots are never storage.
            boolean lockedSlot = InspectionLayout.isLockedUiSlot(session.type, rawSlot, session.held);
            // A shift-click in the viewer's inventory moves items into the GUI, so it counts as
            // touching the GUI.
            boolean shiftFromBottom = rawSlot >= topSize && action == InventoryAction.MOVE_TO_OTHER_INVENTORY;
            // A double-click gathers matching stacks from both inventories, so it also counts as
            // touching the GUI.
            boolean collectToCursor = action == InventoryAction.COLLECT_TO_CURSOR
                    || click == ClickType.DOUBLE_CLICK;

            // Locked slots never act as storage; the click is cancelled before anything else.
            if (lockedSlot) {
                event.setCancelled(true);
                // The back button sits in a locked slot, so its click stays cancelled and its
                // action runs in a separate server task, outside this event, if the clicker is
                // still online.
                if (rawSlot == BACK_BUTTON_SLOT && session.back != null
                        && session.type == InspectionLayout.InspectionType.INVSEE) {
                    Runnable back = session.back.action();
                    scheduleOnServer(() -> {
                        if (clicker.isOnline()) back.run();
                    });
                }
                return;
            }
            // double-click collection must not gather locked panes or icons.
            if (collectToCursor && session.type == InspectionLayout.InspectionType.INVSEE
                    && matchesLockedPane(event, session.gui)) {
                // Stops a double-click from pulling locked panes or icons into the cursor when
                // either the cursor or the clicked item is an icon.
                event.setCancelled(true);
                return;
            }
            // Icon slots are empty player slots that show a placeholder, so the icon is never
            // picked up.
            if (inTop && isIconSlot(session.gui, rawSlot)) {
                // an icon is never picked up. When an editable viewer places an item, the cursor
                // (one item on right click) replaces the icon and the rest stays on the cursor.
                event.setCancelled(true);
                ItemStack cursor = event.getCursor();
                // Placing is detected from a place or swap action, or from a plain left or right
                // click, with a non-air cursor.
                boolean placing = cursor != null && !cursor.getType().isAir() && (action
                        == InventoryAction.SWAP_WITH_CURSOR
                        || action == InventoryAction.PLACE_ALL
                        || action == InventoryAction.PLACE_ONE
                        || action == InventoryAction.PLACE_SOME
                        || click == ClickType.LEFT
                        || click == ClickType.RIGHT);
                // When the edit is refused or the session aborted, the click stays cancelled and
                // the cursor is left as it was.
                if (placing && session.editable && prepareEditableTopInteraction(session)) {
                    // A right click places one item and a left click places the whole stack: with
                    // 16 on the cursor, a right click leaves 15 there and a left click leaves
                    // nothing.
                    int amount = click == ClickType.RIGHT ? 1 : cursor.getAmount();
                    ItemStack placed = cursor.clone();
                    placed.setAmount(amount);
                    session.gui.setItem(rawSlot, placed);
                    ItemStack rest = cursor.clone();
                    rest.setAmount(cursor.getAmount() - amount);
                    // An empty remainder clears the cursor instead of leaving a zero-amount stack.
                    clicker.setItemOnCursor(rest.getAmount() <= 0 ? null : rest);
                }
                return;
            }
            // Anything that neither lands in nor pulls from the GUI is left entirely to Bukkit.
            boolean touchesTop = inTop || shiftFromBottom || collectToCursor;
            if (!touchesTop) {
                return;   // ordinary bottom-inventory clicks stay free
            }
            // Read-only sessions refuse every interaction that touches the GUI.
            if (!session.editable) {
                event.setCancelled(true);
                return;
            }
            // The session may have been aborted, or the click refused because the live inventory
            // drifted.
            if (!prepareEditableTopInteraction(session)) {
                event.setCancelled(true);
                return;
            }

            // shift-click from the bottom is moved manually so the held marker slot is skipped.
            int marker = InspectionLayout.heldMarkerGuiSlot(session.type, session.held);
            if (shiftFromBottom && marker >= 0) {
                event.setCancelled(true);
                ItemStack stack = event.getCurrentItem();
                if (stack == null || stack.getType().isAir() || event.getClickedInventory() == null) {
                    return;
                }
                // moveInto receives the GUI, the bound 36, the marker slot and a clone of the
                // stack, and returns how many items did not fit.
                int remaining = PanelMoves.moveInto(session.gui, 36,
                        marker, stack.clone());
                // With 64 items, 0 remaining clears the clicked slot, 20 remaining leaves 20
                // there, and 64 remaining means nothing moved and the slot is left unchanged.
                if (remaining <= 0) {
                    event.getClickedInventory().setItem(event.getSlot(), null);
                } else if (remaining != stack.getAmount()) {
                    ItemStack rest = stack.clone();
                    rest.setAmount(remaining);
                    event.getClickedInventory().setItem(event.getSlot(), rest);
                }
                // The manual move happened under a cancelled event, so the client is refreshed on
                // a later task.
                scheduleOnServer(clicker::updateInventory);
                return;
            }
            // other edits are left to Bukkit; the scheduled flush diffs the GUI against the baseline.
        } else {
            // Not an inspection GUI: block clicks by a target whose inventory is being edited.
            guardTargetInventoryClick(event);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Same rules as clicks: a marked window without a live session stays locked.
        if (event.getView().getTopInventory().getHolder() instanceof InspectionHolder holder) {
            InspectionSession session = sessionsById.get(holder.sessionId());
            if (session == null || !session.active || closed || session.aborted) {
                event.setCancelled(true);
                // Cancelled for a missing, inactive or aborted session, or a closed service.
                return;
            }
            if (!(event.getWhoClicked() instanceof Player clicker)
                    || !clicker.getUniqueId().equals(session.viewerUuid)) {
                event.setCancelled(true);
                return;
            }
            // Each drag on the GUI queues one client refresh.
            scheduleResync(clicker);

            int topSize = InspectionLayout.guiSize(session.type);
            boolean touchesLocked = false;
            boolean touchesTop = false;
            // A drag is refused as a whole if any covered slot is locked or holds an icon, even
            // when its other slots are free.
            for (int rawSlot : event.getRawSlots()) {
                // dragging onto a locked slot or an icon is refused.
                if (InspectionLayout.isLockedUiSlot(session.type, rawSlot, session.held)
                        || isIconSlot(session.gui, rawSlot)) {
                    touchesLocked = true;
                }
                if (rawSlot >= 0 && rawSlot < topSize) {
                    touchesTop = true;
                }
            }
            if (touchesLocked) {
                event.setCancelled(true);
                return;
            }
            // A drag that stays in the viewer's own inventory cannot change the GUI.
            if (!touchesTop) {
                return;   // bottom-only drags cannot change the GUI
            }
            if (!session.editable) {
                event.setCancelled(true);
                return;
            }
            // The session may have been aborted, or the drag refused because of live drift.
            if (!prepareEditableTopInteraction(session)) {
                event.setCancelled(true);
                return;
            }
        } else {
            guardTargetInventoryDrag(event);
        }
    }

    /**
     * Checks that an editable top-inventory interaction may proceed and schedules its flush.
     * Aborts the session when the viewer or target no longer qualifies.
     */
    private boolean prepareEditableTopInteraction(InspectionSession session) {
        if (!hasSessionEditPermission(session)) {
            // the edit permission can disappear while the GUI is open.
            abortSession(session, "permission-revoked", Messages.NO_PERMISSION, null);
            return false;
        }
        // Online edits check the live target, require no drift from the baseline, raise the target
        // guard and schedule a flush.
        if (session.mode == InspectionLayout.InspectionMode.ONLINE) {
            // Looked up fresh, since the target may have left or died since the last refresh.
            Player target = plugin.getServer().getPlayer(session.targetUuid);
            Messages unavailable = liveTargetUnavailable(session, target);
            if (unavailable != null) {
                abortSession(session, "target-unavailable", unavailable, session.targetName);
                return false;
            }
            // Aborts rather than refuses, so the viewer loses the session while the target is
            // busy.
            if (busyPolicy.test(target)) {
                abortSession(session, "target-busy", Messages.INSPECT_BUSY, null);
                return false;
            }
            // Require the live state to be exactly the GUI baseline before this operation may start.
            // A drifted click resyncs the GUI and is refused.
            ItemStack[] live = readLiveTargetSlots(target, session.type);
            // On drift, both the baseline and the GUI are replaced by the live state and the edit
            // is refused; if the target picked up an item since the last refresh, the viewer's
            // click only redraws the GUI.
            if (!slotsEqual(live, session.lastSyncedSlots)) {
                session.lastSyncedSlots = cloneSlots(live);
                applySlotsToGui(session.type, session.gui, live, session.held);
                return false;
            }
            // Raising the guard cancels the target's own inventory actions and pauses the refresh
            // timer for this session until the flush clears it.
            session.guardActive = true;
            activeTargetGuards.add(session.targetUuid);
            // Debounced: several clicks before the flush runs share a single flush.
            if (!session.flushScheduled) {
                session.flushScheduled = true;
                // The flush runs in a later server task, after Bukkit has applied this click to
                // the GUI, so the diff sees its result.
                scheduleOnServer(() -> flushOnlineSession(session));
            }
            return true;
        }
        // Offline edits need offline editing enabled and the target still absent; there is no
        // target guard.
        if (!offlineEditingEnabled || offlineStore == null) {
            abortSession(session, "offline-edit-disabled", Messages.INSPECT_OFFLINE_EDIT_DISABLED, null);
            return false;
        }
        // Either an online-or-fenced mark or any Player object for the target means the file may
        // be in use, so the session is aborted.
        if (offlineStore.isOnlineOrFenced(session.targetUuid)
                || plugin.getServer().getPlayer(session.targetUuid) != null) {
            abortSession(session, "target-login", Messages.INSPECT_TARGET_ONLINE, session.targetName);
            return false;
        }
        // only one write may be in flight; refuse the operation until it completes.
        if (session.writeInFlight) {
            // The session stays open; the viewer can retry after the current write commits.
            send(session.viewer, Messages.INSPECT_BUSY);
            return false;
        }
        // The same debounce as online: a single pending flush per session.
        if (!session.flushScheduled) {
            session.flushScheduled = true;
            scheduleOnServer(() -> flushOfflineSession(session));
        }
        return true;
    }

    /** Whether the cursor or the clicked item is a GUI icon. */
    private static boolean matchesLockedPane(InventoryClickEvent event, Inventory gui) {
        // Looks only at the cursor and the clicked item; the GUI argument is not used.
        return GuiIcons.isIcon(event.getCursor()) || GuiIcons.isIcon(event.getCurrentItem());
    }

    /** Blocks inventory clicks by a player whose inventory is being edited. */
    private void guardTargetInventoryClick(InventoryClickEvent event) {
        // Cancels inventory clicks by a player whose inventory is under an active online edit
        // guard.
        if (event.getWhoClicked() instanceof Player p && activeTargetGuards.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * The drag counterpart of the click guard.
     */
    private void guardTargetInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player p && activeTargetGuards.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ===================================================================================
    //  Close / flush
    // ===================================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Runs at MONITOR; when closeAndUnregisterSession closes the window, the session is
        // already unregistered and this returns after queuing a resync.
        if (event.getInventory().getHolder() instanceof InspectionHolder holder) {
            if (event.getPlayer() instanceof Player viewer) {
                // Any close of an inspection GUI refreshes the closing player's client.
                scheduleResync(viewer);
            }
            InspectionSession session = sessionsById.get(holder.sessionId());
            // A session that is gone or inactive has already been torn down.
            if (session == null || !session.active) return;
            if (session.editable) {
                if (session.mode == InspectionLayout.InspectionMode.ONLINE) {
                    // Online edits are flushed at once on close instead of waiting for the
                    // scheduled task.
                    flushOnlineSession(session);
                } else if (session.mode == InspectionLayout.InspectionMode.OFFLINE
                        && session.flushScheduled && !session.writeInFlight) {
                    // Starts the save of pending offline edits; it completes on the IO thread
                    // after the session is unregistered.
                    flushOfflineSession(session);   // pending edits commit on the IO thread
                }
                if (session.mode == InspectionLayout.InspectionMode.OFFLINE) {
                    // While a write is in flight, summaryPending lets its server-side callback
                    // print the summary once it commits.
                    if (session.writeInFlight) {
                        session.summaryPending = true;   // the save callback prints it
                    } else {
                        sendOfflineSummary(session);     // nothing is being written
                    }
                }
            }
            // closeWindow false, since the window is already closing.
            closeAndUnregisterSession(session, false, "viewer-close");
        }
    }

    /** Reconcile of an ONLINE edit session: diff the GUI against the baseline and write the changes. */
    private void flushOnlineSession(InspectionSession session) {
        // Clears the debounce and guard flags before anything else, so the target is released even
        // when the session is gone.
        session.flushScheduled = false;
        session.guardActive = false;
        // The target stays guarded only if another active session on it still holds a guard.
        recomputeTargetGuard(session.targetUuid);
        if (!session.active || session.aborted || closed) {
            return;
        }
        Player target = plugin.getServer().getPlayer(session.targetUuid);
        Messages unavailable = liveTargetUnavailable(session, target);
        if (unavailable != null) {
            abortSession(session, "target-unavailable", unavailable, session.targetName);
            return;
        }
        // Icons read as empty, so an untouched equipment icon never turns into a write.
        ItemStack[] newSlots = captureGuiSlots(session.type, session.gui, session.held);
        // An empty delta list means the GUI still matches the baseline, so nothing is written or
        // audited.
        List<InspectionLayout.SlotDelta> deltas = computeDeltas(session.lastSyncedSlots, newSlots);
        if (!deltas.isEmpty()) {
            // Only the changed slots are written, each as a fresh clone of the GUI content.
            applySlotsToLiveTarget(target, session.type, session.lastSyncedSlots, newSlots, deltas);
            // The baseline now matches what was written, so the next diff starts from here.
            session.lastSyncedSlots = cloneSlots(newSlots);
            // repaint icons into slots the edit left empty.
            paintEquipmentIcons(session.type, session.gui, session.held);
            // The audit lists every changed slot with its before and after summaries.
            String detail = InspectionLayout.formatAuditDetail(session.type,
                    InspectionLayout.InspectionMode.ONLINE, true, null, deltas);
            logInspection(editAction(session.type), session.viewerName, session.targetUuid,
                    session.targetName, detail);
        }
    }

    /**
     * Hash-checked write-back for an OFFLINE edit session, run on the IO executor. A CAS conflict, a
     * {@code DataVersion} rewrite failure, a login fence or an I/O error aborts with a message.
     */
    private void flushOfflineSession(InspectionSession session) {
        // Runs on the server thread; the write itself is queued on the IO executor.
        session.flushScheduled = false;
        // An aborted session still completes any pending login wait, so a pre-login is not held
        // until its timeout.
        if (session.aborted) {
            completeLoginFlush(session);
            return;
        }
        if (!offlineEditingEnabled || offlineStore == null) {
            completeLoginFlush(session);
            abortSession(session, "offline-edit-disabled", Messages.INSPECT_OFFLINE_EDIT_DISABLED, null);
            return;
        }
        // At most one write is outstanding at a time.
        if (session.writeInFlight) {
            return;   // the in-flight write re-flushes once it completes
        }
        ItemStack[] newSlots = captureGuiSlots(session.type, session.gui, session.held);
        List<InspectionLayout.SlotDelta> deltas = computeDeltas(session.lastSyncedSlots, newSlots);
        // No changes means no write, and any login wait is released at once.
        if (deltas.isEmpty()) {
            completeLoginFlush(session);
            return;
        }
        // Captured on the server thread, so the IO task works on fixed values even if the session
        // fields change meanwhile.
        byte[] expectedHash = session.currentHash;
        byte[] baseBytes = session.currentRawBytes;
        Map<String, String> bukkitValues = session.bukkitValues;
        // Without a loaded base there is nothing to check the write against, so it is skipped.
        if (expectedHash == null || baseBytes == null || bukkitValues == null) {
            completeLoginFlush(session);
            return;
        }
        // claim the single write slot, and advance the reconcile baseline to what is being
        // persisted before the write, so later edits diff against the in-flight snapshot.
        session.writeInFlight = true;
        // Kept so the baseline can be restored if the write fails, because the baseline is
        // advanced before the write.
        ItemStack[] baselineOnFailure = cloneSlots(session.lastSyncedSlots);
        // Advancing now lets edits made during the write diff against newSlots rather than the
        // file's old contents.
        session.lastSyncedSlots = cloneSlots(newSlots);
        // Repaints icons into any equipment or main-hand slot the edit left empty.
        paintEquipmentIcons(session.type, session.gui, session.held);
        try {
            // Everything in this task runs on the IO thread; any session state change goes back
            // through runOnServer.
            io.execute(() -> {
            try {
                // re-check pending holds right before writing.
                if (offlineHoldPolicy.test(session.targetUuid)) {
                    // A hold found just before writing rolls back the baseline, frees the write
                    // slot and aborts.
                    runOnServer(() -> {
                        session.writeInFlight = false;
                        session.lastSyncedSlots = baselineOnFailure;
                        completeLoginFlush(session);
                        abortSession(session, "pending-hold", Messages.INSPECT_OFFLINE_HOLD, session.targetName);
                    });
                    return;
                }
                // The save gets the expected hash and base bytes; the handlers below show it can
                // refuse on a hash conflict, a DataVersion rewrite or a login fence.
                OfflinePlayerDataStore.SavedSnapshot saved = offlineStore.save(
                        session.targetUuid, session.type, expectedHash, baseBytes, bukkitValues, newSlots);
                // Audited from the IO thread once the save has returned.
                String detail = InspectionLayout.formatAuditDetail(session.type,
                        InspectionLayout.InspectionMode.OFFLINE, true, null, deltas);
                logInspection(editAction(session.type), session.viewerName, session.targetUuid,
                        session.targetName, detail);
                // The commit updates session state on the server thread.
                runOnServer(() -> {
                    session.writeInFlight = false;
                    // The new bytes and hash become the base for any follow-up write.
                    session.currentRawBytes = saved.rawBytes();
                    session.currentHash = saved.sha256();
                    // Counts changed slots across writes, so writes of 3 and then 2 changes report
                    // 5 in the close summary.
                    session.savedChanges += deltas.size();
                    completeLoginFlush(session);
                    // A flush requested during the write found writeInFlight set and returned, so
                    // it is replayed here against the new baseline.
                    if (!session.aborted && !closed && session.flushScheduled) {
                        flushOfflineSession(session);   // edits that landed mid-write, vs the fresh baseline
                    }
                    // Prints the summary deferred by a close during the write, unless the replayed
                    // flush started another write.
                    if (session.summaryPending && !session.writeInFlight) {
                        sendOfflineSummary(session);
                    }
                });
            } catch (OfflinePlayerDataStore.DataVersionRewriteException rewriteErr) {
                plugin.logger().warning("Refused offline " + session.type + " edit for "
                        + session.targetName + ": " + rewriteErr.getMessage());
                // Every failure path restores the pre-write baseline, frees the write slot,
                // releases any login wait, then aborts with its own reason.
                runOnServer(() -> {
                    session.writeInFlight = false;
                    session.lastSyncedSlots = baselineOnFailure;
                    completeLoginFlush(session);
                    abortSession(session, "dataversion-rewrite", Messages.INSPECT_OFFLINE_VERSION_REWRITE,
                            session.targetName);
                });
            } catch (OfflinePlayerDataStore.CasConflictException conflict) {
                // The file changed since it was loaded, so this session's view is stale.
                plugin.logger().warning("Offline " + session.type + " CAS conflict for "
                        + session.targetName + ": " + conflict.getMessage());
                runOnServer(() -> {
                    session.writeInFlight = false;
                    session.lastSyncedSlots = baselineOnFailure;
                    completeLoginFlush(session);
                    abortSession(session, "cas-conflict", Messages.INSPECT_CONFLICT, session.targetName);
                });
            } catch (OfflinePlayerDataStore.LoginFencedException fenced) {
                // A login began during the write; the edit is not applied.
                runOnServer(() -> {
                    session.writeInFlight = false;
                    session.lastSyncedSlots = baselineOnFailure;
                    completeLoginFlush(session);
                    abortSession(session, "login-fenced", Messages.INSPECT_TARGET_ONLINE, session.targetName);
                });
            } catch (IOException | RuntimeException ioErr) {
                // Any other failure is logged and reported to the viewer as corrupt data.
                plugin.logger().warning("Offline " + session.type + " save failed for "
                        + session.targetName + ": " + ioErr.getMessage());
                runOnServer(() -> {
                    session.writeInFlight = false;
                    session.lastSyncedSlots = baselineOnFailure;
                    completeLoginFlush(session);
                    abortSession(session, "io-error", Messages.INSPECT_OFFLINE_CORRUPT, session.targetName);
                });
            }
            });
        } catch (RejectedExecutionException rejected) {
            // the executor refused the task: roll back the claim and abort.
            session.writeInFlight = false;
            // The rollback runs here on the calling server thread, since no IO task was queued.
            session.lastSyncedSlots = baselineOnFailure;
            completeLoginFlush(session);
            abortSession(session, "pool-full", Messages.INSPECT_UNAVAILABLE, null);
        }
    }

    /** Releases the pre-login wait for this session's pending flush. */
    private void completeLoginFlush(InspectionSession session) {
        // Null when no pre-login is waiting; completing an already completed future has no effect,
        // so repeated calls are harmless.
        CompletableFuture<Void> future = session.loginFlushFuture;
        if (future != null) {
            future.complete(null);
        }
    }

    /**
     * Refresh every open ONLINE session on the timer: abort on permission/policy/busy/dead/offline
     * and resync the GUI from the live target. OFFLINE sessions have nothing live to refresh.
     */
    private void refreshOnlineSessions() {
        // Iterates a copy, since aborts and closes remove sessions during the loop.
        for (InspectionSession session : List.copyOf(sessionsById.values())) {
            if (!session.active || session.aborted || session.mode != InspectionLayout.InspectionMode.ONLINE) {
                continue;
            }
            if (session.flushScheduled || session.guardActive) {
                continue;   // external changes are deliberately unobservable until that guard ends
            }
            // A viewer who left, or whose top inventory is no longer this GUI, has the session
            // unregistered without any window being closed.
            if (!session.viewer.isOnline()
                    || !Objects.equals(session.viewer.getOpenInventory().getTopInventory(), session.gui)) {
                closeAndUnregisterSession(session, false, "viewer-closed");
                continue;
            }
            // The edit permission may be revoked while the GUI is open.
            if (session.editable && !hasSessionEditPermission(session)) {
                abortSession(session, "permission-revoked", Messages.NO_PERMISSION, null);
                continue;
            }
            Player target = plugin.getServer().getPlayer(session.targetUuid);
            // A target who went offline or, for INVSEE, died aborts the session with the matching
            // reason.
            Messages unavailable = liveTargetUnavailable(session, target);
            if (unavailable != null) {
                abortSession(session, unavailable == Messages.INSPECT_TARGET_DEAD
                                ? "target-dead" : "target-offline", unavailable, session.targetName);
                continue;
            }
            // A change of the target's selected hotbar slot moves the main-hand field, so the GUI
            // is repainted from the current baseline.
            if (session.type == InspectionLayout.InspectionType.INVSEE) {
                if (session.held != target.getInventory().getHeldItemSlot()) {
                    session.held = target.getInventory().getHeldItemSlot();
                    applySlotsToGui(session.type, session.gui, session.lastSyncedSlots, session.held);
                }
            }
            // the moderation policy is re-checked on every refresh.
            if (!session.viewer.hasPermission(PERMISSION_BYPASS)
                    && !canModeratePolicy.test(session.viewer, session.targetUuid)) {
                // Skipped for viewers with the bypass permission.
                abortSession(session, "policy-revoked", Messages.DISCIPLINE_EXEMPT, null);
                continue;
            }
            // A target who becomes busy ends an editable session but not a read-only view.
            if (session.editable && busyPolicy.test(target)) {
                abortSession(session, "target-busy", Messages.INSPECT_BUSY, null);
                continue;
            }
            // Changes made by the target replace both the baseline and the GUI, so the viewer sees
            // them within one refresh period.
            ItemStack[] live = readLiveTargetSlots(target, session.type);
            if (!slotsEqual(live, session.lastSyncedSlots)) {
                session.lastSyncedSlots = cloneSlots(live);
                applySlotsToGui(session.type, session.gui, live, session.held);
            }
        }
    }

    // ===================================================================================
    //  Target online / dead / quit / login fence
    // ===================================================================================

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs on the async pre-login thread at LOWEST, so it may block; logins not allowed at
        // this point, a closed service or a missing store skip the fence.
        if (closed || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                || offlineStore == null) {
            return;
        }
        UUID uuid = event.getUniqueId();
        // Aborts this player's offline sessions and returns a future for their pending writes, or
        // null when there are none.
        CompletableFuture<Void> sessionSettled = scheduleOfflineLoginAbortIfNeeded(uuid);
        try {
            // Wait for pending offline writes to settle before fencing the login.
            if (sessionSettled != null) {
                // Waits at most 5 seconds for pending offline writes; a timeout or failure refuses
                // the login instead of letting it race the write.
                sessionSettled.get(LOGIN_FENCE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            }
            // The fence begins only after the writes settle; open, edit and clear paths treat a
            // fenced player as online through isOnlineOrFenced.
            offlineStore.beginLoginFence(uuid, LOGIN_FENCE_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            // An interrupted wait clears the fence and refuses the login.
            Thread.currentThread().interrupt();
            offlineStore.clearLoginFence(uuid);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "Please try again shortly.");
        } catch (TimeoutException | ExecutionException e) {
            // The fence is cleared so the player can retry later without a stale fence blocking
            // them.
            plugin.logger().warning("Login fence timed out for " + uuid + ": " + e.getMessage());
            offlineStore.clearLoginFence(uuid);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    "Player data is finishing a save; please try again shortly.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLoginMonitor(AsyncPlayerPreLoginEvent event) {
        // At MONITOR, after every plugin has decided, a login that ended up refused clears the
        // fence started at LOWEST.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED && offlineStore != null) {
            offlineStore.clearLoginFence(event.getUniqueId());
        }
    }

    /**
     * If the joining player has open offline sessions, schedule their abort on the server thread.
     * Returns a future that completes once any pending writes of those sessions have settled, or
     * null when there is nothing to wait for.
     */
    @Nullable
    private CompletableFuture<Void> scheduleOfflineLoginAbortIfNeeded(UUID targetUuid) {
        // Read off the server thread from copy-on-write lists; each session's state is checked
        // again inside the server task.
        CopyOnWriteArrayList<InspectionSession> targetSessions = sessionsByTarget.get(targetUuid);
        if (targetSessions == null || targetSessions.isEmpty()) {
            return null;
        }
        List<InspectionSession> offlineSessions = new ArrayList<>();
        for (InspectionSession s : targetSessions) {
            if (s.active && s.mode == InspectionLayout.InspectionMode.OFFLINE) {
                offlineSessions.add(s);
            }
        }
        if (offlineSessions.isEmpty()) {
            return null;
        }
        // Completes once every editable session's pending write has settled, or at once when there
        // are none.
        CompletableFuture<Void> settled = new CompletableFuture<>();
        scheduleOnServer(() -> {
            List<CompletableFuture<Void>> pending = new ArrayList<>();
            for (InspectionSession s : offlineSessions) {
                if (!s.active || s.aborted) {
                    continue;
                }
                // loginFlushFuture is set before the flush starts, so completeLoginFlush inside it
                // finds the future.
                if (s.editable && (s.flushScheduled || s.writeInFlight)) {
                    CompletableFuture<Void> f = new CompletableFuture<>();
                    s.loginFlushFuture = f;
                    pending.add(f);
                    // A pending but not yet started flush is started so its edits are saved before
                    // the login proceeds.
                    if (s.flushScheduled && !s.writeInFlight) {
                        flushOfflineSession(s);   // start the pending write before aborting
                    }
                    // Aborting right after starting the write does not stop it; the IO task keeps
                    // running and its callback still completes the future.
                    abortSession(s, "target-login", Messages.INSPECT_TARGET_ONLINE, s.targetName);
                } else {
                    abortSession(s, "target-login", Messages.INSPECT_TARGET_ONLINE, s.targetName);
                }
            }
            if (pending.isEmpty()) {
                settled.complete(null);
            } else {
                // The combined outcome is ignored and settled always completes normally, so the
                // pre-login wait ends without an error from here.
                CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]))
                        .whenComplete((ignored, error) -> settled.complete(null));
            }
        });
        // If the server task is dropped because the service is closing, this future never
        // completes and the caller's timeout applies.
        return settled;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID targetUuid = event.getPlayer().getUniqueId();
        if (offlineStore != null) {
            // Marked online first, so offline opens and writes from this moment see the player as
            // online.
            offlineStore.markOnline(targetUuid);
        }
        // Abort offline sessions for a player who is now online.
        CopyOnWriteArrayList<InspectionSession> list = sessionsByTarget.get(targetUuid);
        if (list != null) {
            // Any offline session still open for this player is aborted; a fenced login usually
            // triggered this already.
            for (InspectionSession session : List.copyOf(list)) {
                if (session.active && session.mode == InspectionLayout.InspectionMode.OFFLINE) {
                    abortSession(session, "target-join", Messages.INSPECT_TARGET_ONLINE, session.targetName);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Handles the quitting player both as a target and as a viewer.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // target quit: one last flush of a pending online edit, then abort its open views.
        CopyOnWriteArrayList<InspectionSession> targeted = sessionsByTarget.get(uuid);
        if (targeted != null) {
            for (InspectionSession session : List.copyOf(targeted)) {
                // Only online sessions are affected when a target quits.
                if (session.mode == InspectionLayout.InspectionMode.ONLINE) {
                    if (session.editable && session.flushScheduled) {
                        // A pending edit is flushed while the target is still present, before the
                        // abort.
                        flushOnlineSession(session);
                    }
                    // Both editable and read-only online views are aborted.
                    abortSession(session, "target-quit", Messages.INSPECT_TARGET_OFFLINE, session.targetName);
                }
            }
        }

        // viewer quit: flush pending writes, then close their views.
        CopyOnWriteArrayList<InspectionSession> viewing = sessionsByViewer.get(uuid);
        if (viewing != null) {
            for (InspectionSession session : List.copyOf(viewing)) {
                // A quitting viewer's pending edits are flushed, then all their sessions are
                // closed.
                if (session.editable && session.flushScheduled) {
                    if (session.mode == InspectionLayout.InspectionMode.ONLINE) {
                        flushOnlineSession(session);
                    } else if (session.mode == InspectionLayout.InspectionMode.OFFLINE
                            && !session.writeInFlight) {
                        flushOfflineSession(session);
                    }
                }
                // No window is closed, since the viewer is leaving.
                closeAndUnregisterSession(session, false, "viewer-quit");
            }
        }
    }

    /** Marks the player offline after the other quit handlers have run. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuitComplete(PlayerQuitEvent event) {
        // Runs at MONITOR, after the LOWEST quit handler above, so the player counts as online
        // until their sessions are handled.
        if (offlineStore != null) {
            offlineStore.markOffline(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Aborts online /invsee sessions of a dying target. Items the viewer already took out in an
     * unflushed edit are removed from the drops so they are not duplicated.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only INVSEE sessions on a live target are affected.
        UUID targetUuid = event.getEntity().getUniqueId();
        CopyOnWriteArrayList<InspectionSession> targeted = sessionsByTarget.get(targetUuid);
        if (targeted == null || targeted.isEmpty()) {
            return;
        }
        for (InspectionSession session : List.copyOf(targeted)) {
            if (session.active && session.mode == InspectionLayout.InspectionMode.ONLINE
                    && session.type == InspectionLayout.InspectionType.INVSEE) {
                // An unflushed edit is not written; items the viewer took out are removed from the
                // drops instead, and items the viewer added are not written.
                if (session.editable && session.flushScheduled) {
                    reconcileUnflushedInvseeDrops(session, event.getDrops());
                    // Cleared so the queued flush task finds no pending flush, and the abort makes
                    // it return early anyway.
                    session.flushScheduled = false;
                }
                abortSession(session, "target-died", Messages.INSPECT_TARGET_DIED, session.targetName);
            }
        }
    }

    /**
     * The baseline still holds the state before the unflushed edit, so any drop in a slot is what
     * the viewer took: a baseline of 20 arrows against 5 in the GUI removes 15 arrows from the
     * drops, and a sword replaced by dirt removes one sword.
     */
    private void reconcileUnflushedInvseeDrops(InspectionSession session, List<ItemStack> drops) {
        if (session.gui == null || session.lastSyncedSlots == null
                || drops == null || drops.isEmpty()) {
            return;
        }

        // Icons read as empty here as well, so a GUI icon never counts as an item.
        ItemStack[] newSlots = captureGuiSlots(
                InspectionLayout.InspectionType.INVSEE, session.gui, session.held);
        List<InspectionLayout.SlotDelta> deltas = computeDeltas(session.lastSyncedSlots, newSlots);

        for (InspectionLayout.SlotDelta delta : deltas) {
            int pSlot = delta.playerSlot();
            ItemStack oldItem = session.lastSyncedSlots[pSlot];
            ItemStack newItem = newSlots[pSlot];

            // An empty baseline slot had nothing to take, even if the viewer placed something
            // there.
            if (oldItem == null || oldItem.getType().isAir()) {
                continue; // nothing was taken from an empty slot
            }

            int removedCount;
            if (newItem == null || newItem.getType().isAir()) {
                removedCount = oldItem.getAmount(); // viewer took everything out of the GUI
            } else if (oldItem.isSimilar(newItem) && oldItem.getAmount() > newItem.getAmount()) {
                removedCount = oldItem.getAmount() - newItem.getAmount(); // viewer took SOME
            } else if (!oldItem.isSimilar(newItem)) {
                removedCount = oldItem.getAmount(); // viewer swapped item
            } else {
                // A grown or unchanged stack removes nothing from the drops.
                removedCount = 0; // quantity increased or unchanged
            }

            if (removedCount > 0) {
                removeFromDropList(drops, oldItem, removedCount);
            }
        }
    }

    /**
     * Takes from the first similar stacks in list order until count is used up: count 15 against
     * drops of 10 and 8 removes the first and leaves 3 in the second; any shortfall is ignored.
     */
    private static void removeFromDropList(List<ItemStack> drops, ItemStack template, int count) {
        int remaining = count;
        for (int i = 0; i < drops.size() && remaining > 0; i++) {
            ItemStack drop = drops.get(i);
            if (drop == null || drop.getType().isAir()) {
                continue;
            }
            if (template.isSimilar(drop)) {
                int take = Math.min(remaining, drop.getAmount());
                remaining -= take;

                int left = drop.getAmount() - take;
                if (left <= 0) {
                    drops.remove(i);
                    // Steps the index back after removal so the next element is not skipped.
                    i--; // compensate for shifted lists
                } else {
                    drop.setAmount(left);
                }
            }
        }
    }

    /** A target whose inventory is being edited cannot drop items. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTargetDrop(PlayerDropItemEvent event) {
        // A guarded target cannot drop items.
        if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * A guarded target cannot swap hands.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTargetSwap(PlayerSwapHandItemsEvent event) {
        if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTargetPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player p && activeTargetGuards.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * A guarded target cannot eat or drink an item.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTargetConsume(PlayerItemConsumeEvent event) {
        if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    /**
     * A guarded target cannot change the selected hotbar slot, which would move the main-hand
     * field mid-edit.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTargetHeld(PlayerItemHeldEvent event) {
        if (activeTargetGuards.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    // ===================================================================================
    //  Session registration / teardown
    // ===================================================================================

    private void registerSession(InspectionSession session) {
        // Adds the session to the id, target and viewer indexes; the per-target and per-viewer
        // lists are created on first use.
        sessionsById.put(session.sessionId, session);
        sessionsByTarget.computeIfAbsent(session.targetUuid, k -> new CopyOnWriteArrayList<>()).add(session);
        sessionsByViewer.computeIfAbsent(session.viewerUuid, k -> new CopyOnWriteArrayList<>()).add(session);
    }

    /**
     * Safe to call twice: each removal uses the session itself as the expected value, so a newer
     * session under the same key or id is untouched.
     */
    private void unregisterSession(InspectionSession session) {
        session.active = false;
        session.guardActive = false;
        sessionsById.remove(session.sessionId, session);
        activeMutableSessions.remove(session.key(), session);
        CopyOnWriteArrayList<InspectionSession> targetList = sessionsByTarget.get(session.targetUuid);
        if (targetList != null) {
            targetList.remove(session);
            if (targetList.isEmpty()) {
                // The conditional remove only deletes the mapping while it still points at this
                // list.
                sessionsByTarget.remove(session.targetUuid, targetList);
            }
        }
        CopyOnWriteArrayList<InspectionSession> viewerList = sessionsByViewer.get(session.viewerUuid);
        if (viewerList != null) {
            viewerList.remove(session);
            if (viewerList.isEmpty()) {
                sessionsByViewer.remove(session.viewerUuid, viewerList);
            }
        }
        // Recomputed last, after the session has left the target list.
        recomputeTargetGuard(session.targetUuid);
    }

    /**
     * The target stays guarded while any active session on it still has guardActive set, so one
     * session ending does not release another's guard.
     */
    private void recomputeTargetGuard(UUID targetUuid) {
        CopyOnWriteArrayList<InspectionSession> list = sessionsByTarget.get(targetUuid);
        if (list == null || list.isEmpty()) {
            activeTargetGuards.remove(targetUuid);
            return;
        }
        for (InspectionSession s : list) {
            if (s.active && s.guardActive) {
                activeTargetGuards.add(targetUuid);
                return;
            }
        }
        activeTargetGuards.remove(targetUuid);
    }

    /**
     * Tear down a session that must stop for a safety reason (target login, death, quit, permission/
     * busy/policy change). Closes the window the viewer currently holds, notifies with a message,
     * and logs the abort. Unflushed edits are discarded rather than forced through.
     */
    private void abortSession(InspectionSession session, String reason,
                              Messages notify, @Nullable String playerName) {
        // Only the first abort has any effect; later calls return at once.
        if (session.aborted) {
            return;
        }
        // Set before closing, so the close event and any in-flight callbacks see the abort.
        session.aborted = true;
        // Closing the window fires onInventoryClose, which finds no registered session and only
        // queues a resync.
        closeAndUnregisterSession(session, true, reason);
        // The message is skipped when the viewer has already left.
        if (session.viewer.isOnline() && notify != null) {
            if (playerName != null) {
                send(session.viewer, notify, "{player}", playerName);
            } else {
                send(session.viewer, notify);
            }
        }
        // The audit records the abort reason for both editable and read-only sessions.
        String detail = InspectionLayout.formatAuditDetail(
                session.type, session.mode, session.editable, reason, List.of());
        logInspection(abortAction(session.type), session.viewerName, session.targetUuid, session.targetName, detail);
    }

    @Nullable
    private static Messages liveTargetUnavailable(InspectionSession session, @Nullable Player target) {
        if (target == null || !target.isOnline()) {
            return Messages.INSPECT_TARGET_OFFLINE;
        }
        if (target.isDead() && session.type == InspectionLayout.InspectionType.INVSEE) {
            return Messages.INSPECT_TARGET_DEAD;
        }
        return null;
    }

    private static String inventoryLabel(InspectionLayout.InspectionType type) {
        return type == InspectionLayout.InspectionType.ENDERCHEST ? "ender chest" : "inventory";
    }

    /** Reports the number of offline changes saved during this open. */
    private void sendOfflineSummary(InspectionSession session) {
        // Clears the pending flag first, so a later callback does not print the summary twice;
        // nothing is sent when no slots were saved.
        session.summaryPending = false;
        if (session.savedChanges > 0 && session.viewer.isOnline()) {
            send(session.viewer, Messages.INSPECT_OFFLINE_SAVED,
                    "{changes}", Integer.toString(session.savedChanges),
                    "{player}", session.targetName,
                    "{inventory}", inventoryLabel(session.type));
        }
    }

    /** Whether any editable session targets this player. */
    public boolean editing(UUID target) {
        // Scans every key, so it reports editable sessions of either inventory type.
        return activeMutableSessions.keySet().stream().anyMatch(key -> key.targetUuid().equals(target));
    }

    private void closeAndUnregisterSession(InspectionSession session, boolean closeWindow, String reason) {
        unregisterSession(session);
        // Only closes when the viewer still has this GUI on top, so a window opened since is left
        // alone.
        if (closeWindow && session.viewer.isOnline() && session.gui != null
                && Objects.equals(session.viewer.getOpenInventory().getTopInventory(), session.gui)) {
            session.viewer.closeInventory();   // fires onInventoryClose; state already unregistered
        }
    }

    // ===================================================================================
    //  Slot I/O: live-target reads/writes (ONLINE) + GUI materialisation
    // ===================================================================================

    /** Clone the live target's editable slots. */
    private static ItemStack[] readLiveTargetSlots(Player target, InspectionLayout.InspectionType type) {
        // Returns 27 slots for an ender chest and 41 for an inventory: 0 to 35 storage, 36 to 39
        // boots to helmet, and 40 the off hand.
        if (type == InspectionLayout.InspectionType.ENDERCHEST) {
            Inventory ec = target.getEnderChest();
            ItemStack[] out = new ItemStack[27];
            for (int i = 0; i < out.length; i++) {
                out[i] = cloneOrNull(ec.getItem(i));
            }
            return out;
        }
        PlayerInventory inv = target.getInventory();
        // hotbar+main is one flat range in PlayerInventory indexing (0-8 hotbar, 9-35 main).
        ItemStack[] out = new ItemStack[41];
        for (int i = 0; i <= 35; i++) {
            out[i] = cloneOrNull(inv.getItem(i));
        }
        // Equipment follows the fixed order 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40
        // off hand, used by every other slot mapping.
        out[36] = cloneOrNull(inv.getBoots());
        out[37] = cloneOrNull(inv.getLeggings());
        out[38] = cloneOrNull(inv.getChestplate());
        out[39] = cloneOrNull(inv.getHelmet());
        out[40] = cloneOrNull(inv.getItemInOffHand());
        return out;
    }

    /** Write the changed slots back to the live target. */
    private static void applySlotsToLiveTarget(Player target, InspectionLayout.InspectionType type,
                                               ItemStack[] expectedBefore, ItemStack[] newSlots,
                                               List<InspectionLayout.SlotDelta> deltas) {
        // Only slots listed in deltas are written, each as a fresh clone of the new content.
        if (type == InspectionLayout.InspectionType.ENDERCHEST) {
            Inventory ec = target.getEnderChest();
            for (InspectionLayout.SlotDelta delta : deltas) {
                int slot = delta.playerSlot();
                ec.setItem(slot, cloneOrNull(newSlots[slot]));
            }
            return;
        }
        PlayerInventory inv = target.getInventory();
        for (InspectionLayout.SlotDelta delta : deltas) {
            int slot = delta.playerSlot();
            ItemStack val = cloneOrNull(newSlots[slot]);
            // Slots up to 35 use the flat storage index directly; 36 to 40 go to their equipment
            // setters.
            if (slot <= 35) {
                inv.setItem(slot, val);   // main + hotbar
            } else if (slot == 36) {
                inv.setBoots(val);
            } else if (slot == 37) {
                inv.setLeggings(val);
            } else if (slot == 38) {
                inv.setChestplate(val);
            } else if (slot == 39) {
                inv.setHelmet(val);
            } else if (slot == 40) {
                inv.setItemInOffHand(val);
            }
        }
    }

    /** Materialise player slots onto the GUI (visible slots) + the held marker. */
    private static void applySlotsToGui(InspectionLayout.InspectionType type, Inventory gui,
                                        ItemStack[] playerSlots, int held) {
        // Every shown player slot is overwritten, empty ones with null, so items from an earlier
        // layout do not linger.
        int count = InspectionLayout.slotCount(type);
        if (type == InspectionLayout.InspectionType.INVSEE) {
            // reset the mainhand slot first; its icon is re-derived below.
            gui.setItem(41, null);
        }
        for (int pSlot = 0; pSlot < count; pSlot++) {
            // The mapping takes held into account; a negative result means the player slot has no
            // GUI slot.
            int guiSlot = InspectionLayout.toGuiSlot(type, pSlot, held);
            if (guiSlot < 0) {
                continue;   // slot not shown in the GUI
            }
            // A missing or short source array leaves the remaining slots empty.
            ItemStack stack = playerSlots != null && pSlot < playerSlots.length
                    ? cloneOrNull(playerSlots[pSlot]) : null;
            gui.setItem(guiSlot, stack);
        }
        // The marker slot is cleared after the items, so nothing mapped there stays.
        int marker = InspectionLayout.heldMarkerGuiSlot(type, held);
        if (marker >= 0) {
            gui.setItem(marker, null);   // clear the held-item marker slot
        }
        // Icons are painted last, into whatever display slots are still empty.
        paintEquipmentIcons(type, gui, held);
    }

    /**
     * Paint the equipment and mainhand icons into empty display slots. The mainhand icon is also
     * painted when the held slot is unknown.
     */
    private static void paintEquipmentIcons(InspectionLayout.InspectionType type, Inventory gui, int held) {
        // Paints INVSEE icons only; ender chest views have no icon fields.
        if (type != InspectionLayout.InspectionType.INVSEE) {
            return;   // ender chest: no icon field
        }
        ItemStack hand = gui.getItem(41);
        // With an invalid held slot the main-hand field always shows the icon, even over an item.
        if (hand == null || hand.getType().isAir() || !InspectionLayout.validHeld(held)) {
            gui.setItem(41, mainHandIcon(held));
        }
        // Player slots 36 to 40 are the equipment and off hand; each empty display slot gets its
        // icon.
        for (int pSlot = 36; pSlot <= 40; pSlot++) {
            // Uses the mapping without held, since equipment positions do not depend on the
            // selected slot.
            int guiSlot = InspectionLayout.toGuiSlot(type, pSlot);
            ItemStack current = gui.getItem(guiSlot);
            if (current == null || current.getType().isAir()) {
                GuiIcons.Icon icon = GuiIcons.equipmentIcon(pSlot);
                // The label drops the armor[ prefix and closing bracket from slotLabel.
                gui.setItem(guiSlot, GuiIcons.icon(icon, "\u00a77Empty " + InspectionLayout.slotLabel(type, pSlot)
                                .replace("armor[", "").replace("]", ""),
                        List.of("\u00a78Place an item here to equip it")));
            }
        }
    }

    /** Whether the given top-inventory slot currently holds a GUI icon. */
    private static boolean isIconSlot(Inventory gui, int rawSlot) {
        // Raw slots outside the GUI are never icon slots.
        return rawSlot >= 0 && rawSlot < gui.getSize()
                && GuiIcons.isIcon(gui.getItem(rawSlot));
    }

    /** Clone current display slots back into player-slot order. */
    private static ItemStack[] captureGuiSlots(InspectionLayout.InspectionType type, Inventory gui, int held) {
        // Reads the GUI back into player-slot order; unmapped slots and icons read as null.
        int count = InspectionLayout.slotCount(type);
        ItemStack[] out = new ItemStack[count];
        for (int pSlot = 0; pSlot < count; pSlot++) {
            int guiSlot = InspectionLayout.toGuiSlot(type, pSlot, held);
            // A player slot with no GUI position reads as empty.
            ItemStack stack = guiSlot >= 0 ? gui.getItem(guiSlot) : null;
            // an icon slot reads as EMPTY, never as the icon item itself.
            out[pSlot] = GuiIcons.isIcon(stack) ? null : cloneOrNull(stack);
        }
        return out;
    }

    /* ---------- pure reconcile helpers (no Bukkit side effects) ---------- */

    private static List<InspectionLayout.SlotDelta> computeDeltas(ItemStack[] before, ItemStack[] after) {
        // Compares up to the shorter array; each differing index becomes a delta with before and
        // after summaries, so 10 stone in slot 5 against 7 stone gives one delta at 5.
        List<InspectionLayout.SlotDelta> deltas = new ArrayList<>();
        int len = Math.min(before.length, after.length);
        for (int i = 0; i < len; i++) {
            if (!stackEquals(before[i], after[i])) {
                deltas.add(new InspectionLayout.SlotDelta(i, summarize(before[i]), summarize(after[i])));
            }
        }
        return deltas;
    }

    /**
     * Empty, air or non-positive stacks summarise as EMPTY; otherwise the material name, amount
     * and whether meta exists.
     */
    private static InspectionLayout.ItemSummary summarize(@Nullable ItemStack stack) {
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
            return InspectionLayout.ItemSummary.EMPTY;
        }
        boolean hasMeta = false;
        try {
            // A failure reading meta counts as no meta, since the summary only describes the
            // change.
            hasMeta = stack.hasItemMeta();
        } catch (RuntimeException ignored) {
        }
        return new InspectionLayout.ItemSummary(stack.getType().name(), stack.getAmount(), hasMeta);
    }

    /** true when two slot arrays agree on every entry (empty matches empty). */
    private static boolean slotsEqual(ItemStack[] a, ItemStack[] b) {
        // Identical arrays, including both null, are equal.
        if (a == b) {
            return true;
        }
        // A null on one side or a length mismatch counts as different, which the drift check
        // treats as a resync.
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!stackEquals(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /** empty == empty; otherwise similar model+meta AND equal amount. */
    private static boolean stackEquals(@Nullable ItemStack a, @Nullable ItemStack b) {
        // Null, air and non-positive amounts all count as empty, so null and an air stack are
        // equal, while 5 and 6 similar stones are not.
        boolean emptyA = a == null || a.getType().isAir() || a.getAmount() <= 0;
        boolean emptyB = b == null || b.getType().isAir() || b.getAmount() <= 0;
        if (emptyA && emptyB) {
            return true;
        }
        if (emptyA || emptyB) {
            return false;
        }
        return a.getAmount() == b.getAmount() && a.isSimilar(b);
    }

    /**
     * Deep copy, with empty entries normalised to null.
     */
    private static ItemStack[] cloneSlots(ItemStack[] src) {
        ItemStack[] copy = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) {
            copy[i] = cloneOrNull(src[i]);
        }
        return copy;
    }

    /** A defensive clone; empty/air normalises to null everywhere. */
    @Nullable
    private static ItemStack cloneOrNull(@Nullable ItemStack stack) {
        // Normalises empty stacks to null, so the comparisons and writes never hold air items.
        return (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) ? null : stack.clone();
    }

    // ===================================================================================
    //  Permissions + audit + small helpers
    // ===================================================================================

    private boolean hasOpenCommandPermission(Player viewer, InspectionLayout.InspectionType type,
                                             boolean other) {
        // Every shown call passes other as true, so ender chest access also needs the others
        // permission.
        if (type == InspectionLayout.InspectionType.INVSEE) {
            return viewer.hasPermission(PERMISSION_INVSEE);
        }
        return viewer.hasPermission(PERMISSION_ENDERCHEST)
                && (!other || viewer.hasPermission(PERMISSION_ENDERCHEST_OTHERS));
    }

    /**
     * Offline access needs open, offline and, for editable sessions, edit permissions.
     */
    private boolean hasOfflineOpenPermission(Player viewer, InspectionLayout.InspectionType type,
                                             boolean editable) {
        if (!hasOpenCommandPermission(viewer, type, true)) return false;
        if (!viewer.hasPermission(offlinePermission(type))) return false;
        return !editable || viewer.hasPermission(editPermission(type));
    }

    /**
     * Offline edits check the offline open rules with edit required; online edits check open and
     * edit permissions only.
     */
    private boolean hasSessionEditPermission(InspectionSession session) {
        if (session.mode == InspectionLayout.InspectionMode.OFFLINE) {
            return hasOfflineOpenPermission(session.viewer, session.type, true);
        }
        return hasOpenCommandPermission(session.viewer, session.type, true)
                && session.viewer.hasPermission(editPermission(session.type));
    }

    /**
     * Maps the type to its edit permission node.
     */
    private static String editPermission(InspectionLayout.InspectionType type) {
        return type == InspectionLayout.InspectionType.INVSEE
                ? PERMISSION_INVSEE_EDIT : PERMISSION_ENDERCHEST_EDIT;
    }

    /**
     * Maps the type to its offline permission node.
     */
    private static String offlinePermission(InspectionLayout.InspectionType type) {
        return type == InspectionLayout.InspectionType.INVSEE
                ? PERMISSION_INVSEE_OFFLINE : PERMISSION_ENDERCHEST_OFFLINE;
    }

    /**
     * Audit action names are fixed per type.
     */
    private static String openAction(InspectionLayout.InspectionType type) {
        return type == InspectionLayout.InspectionType.INVSEE ? "INVSEE_OPEN" : "ENDERCHEST_OPEN";
    }

    private static String editAction(InspectionLayout.InspectionType type) {
        return type == InspectionLayout.InspectionType.INVSEE ? "INVSEE_EDIT" : "ENDERCHEST_EDIT";
    }

    private static String abortAction(InspectionLayout.InspectionType type) {
        return type == InspectionLayout.InspectionType.INVSEE ? "INVSEE_ABORT" : "ENDERCHEST_ABORT";
    }

    /** Synchronous console audit + a fire-and-forget SQL row on the IO executor. */
    private void logInspection(String action, String actorName, UUID targetUuid, String targetName, String detail) {
        // The console line is written first, so the action is logged even when the database row
        // fails.
        plugin.logger().info("[Inspect/" + action + "] actor=" + actorName + " target=" + targetName
                + " (" + targetUuid + ") " + detail);
        try {
            // The SQL row is written on the IO executor; its failure is only logged.
            io.execute(() -> {
                try {
                    repository.recordAudit(action, actorName, targetUuid, targetName, detail);
                } catch (SQLException e) {
                    plugin.logger().warning("Failed to record inspection audit (" + action + "): " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException rejected) {
            // A refused executor drops the SQL row but keeps the console entry.
            plugin.logger().warning("Inspection audit pool busy; skipped SQL audit for " + action
                    + " (" + targetUuid + ")");
        }
    }

    /**
     * Queues one updateInventory per viewer; further calls before it runs are ignored.
     */
    private void scheduleResync(Player viewer) {
        UUID id = viewer.getUniqueId();
        if (!resyncQueued.add(id)) return;   // one pending resync per viewer
        scheduleOnServer(() -> {
            resyncQueued.remove(id);
            if (viewer.isOnline()) {
                viewer.updateInventory();
            }
        });
    }

    /**
     * Drops the task when the service is closed now, when it is closed by the time the task runs,
     * or when there is no scheduler.
     */
    private void scheduleOnServer(Runnable task) {
        if (closed) return;
        if (plugin.getScheduler() != null) {
            plugin.getScheduler().runOnServer(() -> {
                if (!closed) task.run();
            });
        }
    }

    /**
     * Same as scheduleOnServer; both names are used.
     */
    private void runOnServer(Runnable task) {
        scheduleOnServer(task);
    }

    /**
     * Skips null senders and players who are no longer online.
     */
    private void send(CommandSender sender, Messages message, String... replacements) {
        if (sender == null || (sender instanceof Player p && !p.isOnline())) return;
        plugin.getMessageManager().send(sender, message, replacements);
    }

    /** Whether an editable session is open for this target and inventory type. */
    public boolean hasActiveMutableSession(UUID targetUuid, InspectionLayout.InspectionType type) {
        // Checks the exclusive registry for one target and inventory type.
        return activeMutableSessions.containsKey(new SessionKey(targetUuid, type));
    }

    /**
     * Clears offline player inventories on the IO executor, one run at a time. Players that are
     * online, fenced, held or being edited are left alone.
     */
    public void clearOfflineInventories(CommandSender sender, Set<UUID> onlineAtStart,
                                         ToIntFunction<ItemStack[]> clear) {
        // A second request while a batch runs is refused with the unavailable message.
        if (!offlineClearRunning.compareAndSet(false, true)) {
            send(sender, Messages.INSPECT_UNAVAILABLE);
            return;
        }
        // The name is captured now for the audit rows written from the IO thread.
        String actor = sender.getName();
        try {
        io.execute(() -> {
            try {
                clearOfflineBatch(sender, actor, onlineAtStart, clear);
            } finally {
                // Reset in a finally block, so a failing batch does not block later ones.
                offlineClearRunning.set(false);
            }
        });
        } catch (RejectedExecutionException rejected) {
            // The batch never started, so the flag is reset here.
            offlineClearRunning.set(false);
            send(sender, Messages.INSPECT_UNAVAILABLE);
        }
    }

    /**
     * Walks every data file on the IO thread and clears each eligible player's inventory through a
     * server-thread callback, then reports the counts to the sender.
     */
    private void clearOfflineBatch(CommandSender sender, String actor, Set<UUID> onlineAtStart,
                                    ToIntFunction<ItemStack[]> clear) {
        long removed = 0L;
        int changed = 0;
        int skipped = 0;
        // Only the main inventory data is cleared.
        InspectionLayout.InspectionType type = InspectionLayout.InspectionType.INVSEE;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(offlineStore.playerDataDir(), "*.dat")) {
            for (Path path : files) {
                // Stops early when the service closes or offline editing is switched off.
                if (closed || !offlineEditingEnabled) break;
                String file = path.getFileName().toString();
                UUID id;
                try {
                    // The UUID is parsed from the file name without its extension; a name that is
                    // not a UUID is passed over without counting.
                    id = UUID.fromString(file.substring(0, file.length() - ".dat".length()));
                } catch (IllegalArgumentException invalid) {
                    continue;
                }
                // Players online at the start, or online or fenced now, are passed over without
                // being counted as skipped.
                if (onlineAtStart.contains(id) || offlineStore.isOnlineOrFenced(id)) {
                    continue;
                }
                // Players under an edit or a hold are counted as skipped.
                if (hasActiveMutableSession(id, type) || offlineHoldPolicy.test(id)) {
                    skipped++;
                    continue;
                }
                try {
                    OfflinePlayerDataStore.LoadedSnapshot snapshot = offlineStore.load(id, type);
                    // Only files at the server's own DataVersion are rewritten.
                    if (snapshot.dataVersion() != offlineStore.currentDataVersion()) {
                        skipped++;
                        continue;
                    }
                    // The clear callback runs on the server thread, while this IO thread waits up
                    // to 3 seconds for its count; -1 means refused.
                    CompletableFuture<Integer> edit = new CompletableFuture<>();
                    runOnServer(() -> {
                        try {
                            // The sender's permissions and the target's state are checked again on
                            // the server thread just before clearing.
                            if (closed || !sender.hasPermission("allium.clearinventory")
                                    || !sender.hasPermission("allium.clearinventory.all")
                                    || (sender instanceof Player player && !player.isOnline())
                                    || hasActiveMutableSession(id, type)
                                    || offlineStore.isOnlineOrFenced(id)) {
                                edit.complete(-1);
                            } else {
                                // The loaded slot array is what gets saved afterwards, so the
                                // callback's changes to it are what is written; it returns the
                                // number of items removed.
                                edit.complete(clear.applyAsInt(snapshot.slots()));
                            }
                        } catch (RuntimeException failure) {
                            edit.completeExceptionally(failure);
                        }
                    });
                    int count = edit.get(3, TimeUnit.SECONDS);
                    if (count < 0) {
                        skipped++;
                        continue;
                    }
                    // Zero removed items means no write and no audit.
                    if (count > 0) {
                        // Checked again after the wait, since an edit or hold may have started
                        // meanwhile.
                        if (closed || !offlineEditingEnabled || hasActiveMutableSession(id, type)
                                || offlineHoldPolicy.test(id)) {
                            skipped++;
                            continue;
                        }
                        // Saved against the hash of the snapshot loaded above; any failure is
                        // caught below and counted as skipped.
                        offlineStore.save(id, type, snapshot.sha256(), snapshot.rawBytes(),
                                snapshot.bukkitValues(), snapshot.slots());
                        removed += count;
                        changed++;
                        String detail = "offline=true removed=" + count;
                        plugin.logger().info("[Inspect/clearinventory] actor=" + actor + " target=" + id + " " + detail);
                        try {
                            // The audit row is written directly, since this already runs on the IO
                            // thread.
                            repository.recordAudit("clearinventory", actor, id, id.toString(), detail);
                        } catch (SQLException failed) {
                            plugin.logger().warning("Could not audit offline clear for " + id + ": " + failed.getMessage());
                        }
                    }
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the batch and keeps the flag set for the caller.
                    Thread.currentThread().interrupt();
                    break;
                } catch (IOException | TimeoutException | ExecutionException | RuntimeException failed) {
                    skipped++;
                    plugin.logger().warning("Offline clear skipped " + id + ": " + failed.getMessage());
                }
            }
        } catch (IOException | DirectoryIteratorException failed) {
            // An enumeration failure sends the unavailable message; the totals reached so far are
            // still reported below.
            plugin.logger().warning("Offline clear could not enumerate player data: " + failed.getMessage());
            runOnServer(() -> send(sender, Messages.INSPECT_UNAVAILABLE));
        }
        // Counts are turned into strings here, before being captured by the server task.
        String items = Long.toString(removed);
        String players = Integer.toString(changed);
        String failures = Integer.toString(skipped);
        runOnServer(() -> send(sender, Messages.UTILITY_CLEAR_OFFLINE,
                "{count}", items, "{players}", players, "{skipped}", failures));
    }

    /**
     * May return null when the codec could not be created.
     */
    public OfflinePlayerDataStore offlineStore() {
        return offlineStore;
    }
}
