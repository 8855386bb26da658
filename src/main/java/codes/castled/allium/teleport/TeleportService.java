/*
 * Coordinates player teleports: requests and their acceptance, forced and bulk moves, /back,
 * spawns, offline-player targets, jumps, and a per-world entry permission. Every path ends in
 * begin, which checks permission, readiness, policy, cooldown, world access and destination
 * safety, then records one Operation per mover. A repeating server task completes due operations
 * or redraws the warmup countdown, while move, damage, death, quit and foreign-teleport events
 * interrupt them. Each online player has a Session holding the /back point and cooldowns, loaded
 * on join from the repository through the io executor. Completed teleports persist history through
 * retried writes tracked in pendingWrites, and io results come back through onServer, which drops
 * them once the service is closed.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagePolicy;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.module.RtpModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.ride.Rides;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.PlayerMeta;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.Nullable;

public final class TeleportService implements Listener {

    /**
     * One live service per plugin instance, read and written only inside synchronized (OWNERS) in
     * enable; weak keys let a discarded plugin instance be collected along with its entry.
     */
    private static final Map<PluginStart, TeleportService> OWNERS = new WeakHashMap<>();

    /** Fault-injection keys for teleport storage writes and loads. */
    public static final String FAULT_WRITE_FAIL = "teleport.write-fail";
    /**
     * load checks this same key text as a literal string rather than through this constant.
     */
    public static final String FAULT_LOAD_FAIL = "teleport.load-fail";
    /** Additive world gate: allium.worlds.<lowercase-world-name>. */
    public static final String WORLD_PERMISSION_PREFIX = "allium.worlds.";

    /**
     * Pending selector confirmation for one actor: the command and signature that must be
     * repeated, and the absolute epoch-millisecond time after which a repeat no longer counts.
     */
    private record SelectorConfirmation(String command, String signature, long expiresAt) {
    }

    /** Records a death /back point even when the death-back setting is off. */
    public static final String PERMISSION_BACK_ON_DEATH = "allium.back.ondeath";
    /**
     * Owner id for server-wide rows: setSpawn saves the global spawn as "spawn" and group spawns
     * as "spawn:<group>" under it, and loadSpawn reads "spawn" back under it.
     */
    public static final UUID SERVER = new UUID(0, 0);

    private final PluginStart plugin;
    private final TeleportRepository repository;
    /**
     * Executor for all repository work; disable shuts it down and waits up to three seconds, and
     * enable refuses to replace a closed predecessor whose executor has not terminated.
     */
    private final ThreadPoolExecutor io;
    private final DestinationSafety safety;
    private final EndGatewayReturn gatewayReturn;
    /**
     * Pending tpa, tpahere and tpaall requests; put and putAdditional signal refusal with
     * IllegalStateException, which callers report as busy or treat as the end of a fan-out.
     */
    private final RequestTracker requests = new RequestTracker();
    /**
     * Keyed by player UUID; each Session is tied to the Player object it was made for, so after a
     * rejoin the old Session fails same() and late async callbacks holding it are dropped.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * At most one in-flight teleport per mover UUID; an entry lives from begin until complete,
     * interrupt or disable removes it, and warming() reports exactly its presence.
     */
    private final Map<UUID, Operation> operations = new HashMap<>();
    // per-command cooldown overrides registered by other features
    private final Map<String, ToLongFunction<Player>> cooldownProviders = new HashMap<>();
    /**
     * Newest unsaved history write per owner. While an owner has an entry, ready and available
     * treat that player as not ready and load waits; it is concurrent because io threads remove
     * entries after a successful save.
     */
    private final Map<UUID, HistoryWrite> pendingWrites = new ConcurrentHashMap<>();
    /**
     * Writes currently handed to io, so queueHistory never submits the same write twice; the
     * running task removes its write in a finally block, and a rejected submission removes it at
     * once.
     */
    private final Set<HistoryWrite> queuedWrites = ConcurrentHashMap.newKeySet();

    /**
     * State of one /tpoffline issued by the keyed player: session is the issuer's Session at issue
     * time, target and name are filled once the name resolves, loading stays true until the
     * destination is known, and valid is cleared by joined when the target comes online.
     */
    private static final class OfflineLookup {
        final Session session;
        UUID target;
        String name;
        boolean loading = true;
        boolean valid = true;

        OfflineLookup(final Session session) {
            this.session = session;
        }
    }

    /**
     * Keyed by the issuing player; offlineCurrent compares by identity, so a newer lookup or a
     * removal turns every later callback of an older one into a no-op.
     */
    private final Map<UUID, OfflineLookup> offlineLookups = new HashMap<>();
    /**
     * Movers whose own teleport call in complete is running; externalTeleport skips them so the
     * event fired by that call does not interrupt anything.
     */
    private final Set<UUID> committing = new HashSet<>();
    /**
     * Replaced whole by reloadSettings; begin copies the current value into each Operation, so a
     * reload never changes the rules of a warmup already running.
     */
    private volatile TeleportSettings settings;
    private final Map<UUID, SelectorConfirmation> selectorConfirmations = new HashMap<>();
    /**
     * The global spawn, null when none is stored; groupSpawns maps lowercased group names to their
     * spawns.
     */
    private SavedLocation spawn;
    private final Map<String, SavedLocation> groupSpawns = new HashMap<>();
    /**
     * False until loadSpawn has succeeded once; until then spawn() answers loading and
     * configuredSpawn returns null, so respawn leaves the event location unchanged.
     */
    private boolean spawnReady;
    private boolean closed;
    /**
     * Repeating task started at the end of enable and cancelled by disable.
     */
    private TaskHandle timer;

    /**
     * One pending history save: cooldowns is an immutable merge of every cooldown the owner had
     * pending, command appears in the shutdown log, and success runs on the server after a save
     * only while session is still the owner's current one.
     */
    private record HistoryWrite(
            UUID owner,
            Session session,
            SavedLocation origin,
            String command,
            long until,
            Map<String, Long> cooldowns,
            Runnable success
    ) {
    }

    /**
     * Uses a fresh DestinationSafety for both destination checks and end-gateway returns.
     */
    public TeleportService(
            final PluginStart plugin,
            final TeleportRepository repository,
            final ThreadPoolExecutor io
    ) {
        this(plugin, repository, io, new DestinationSafety());
    }

    public TeleportService(
            final PluginStart plugin,
            final TeleportRepository repository,
            final ThreadPoolExecutor io,
            final DestinationSafety safety
    ) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        this.safety = safety;
        // Gateway returns and teleports share the one DestinationSafety instance.
        this.gatewayReturn = new EndGatewayReturn(safety);
        // Unlike reloadSettings, an IllegalArgumentException from TeleportSettings.read is not
        // caught here and ends construction.
        this.settings = TeleportSettings.read(plugin.getConfig());
    }

    /**
     * Call once after construction; the order is ownership claim, event registration, world
     * permissions, spawn load, a session for each player already online, then the timer.
     */
    public void enable() {
        synchronized (OWNERS) {
            final TeleportService previous = OWNERS.get(plugin);
            // Refuses when another service still owns this plugin and is either not closed, or
            // closed with an executor not yet terminated or history still in pendingWrites; a
            // closed predecessor with a terminated executor and no pending writes is replaced.
            if (previous != null
                    && previous != this
                    && (!previous.closed || (!previous.io.isTerminated() || !previous.pendingWrites.isEmpty()))) {
                throw new IllegalStateException(
                        "Previous teleport service still owns unfinished storage; replacement refused");
            }
            OWNERS.put(plugin, this);
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        registerWorldPermissions();
        loadSpawn(0);
        // Players already online get sessions and loads here, since no join event arrives for
        // them.
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            joined(player);
        }
        // Each run first expires requests past their deadline and tells each requester, then walks
        // a copy of operations because complete and interrupt remove entries during the loop.
        this.timer = plugin.getScheduler().repeatOnServer(() -> {
            final long now = System.currentTimeMillis();
            for (final RequestTracker.Request request : requests.expire(now)) {
                tell(request.requester(), Messages.TELEPORT_CANCELLED);
            }
            // tickWarmup only repaints the countdown; completion happens here once now reaches
            // due.
            for (final Operation operation : List.copyOf(operations.values())) {
                if (now >= operation.due()) {
                    complete(operation);
                } else {
                    tickWarmup(operation, now);
                }
            }
            return true;
        }, 50L, 50L);
    }

    /**
     * Order matters: logout points are queued while io still accepts work, closed is set so
     * onServer drops later callbacks, then live operations report false to their outcome handlers
     * before the maps are cleared.
     */
    public void disable() {
        for (final Session session : List.copyOf(sessions.values())) {
            saveLogout(session.player);
        }
        this.closed = true;
        if (timer != null) {
            timer.cancel();
        }
        HandlerList.unregisterAll(this);
        for (final Operation operation : List.copyOf(operations.values())) {
            finish(operation, false);
        }
        // Expiring at Long.MAX_VALUE drops every request; the returned list is ignored, so no
        // requester is told.
        requests.expire(Long.MAX_VALUE);
        operations.clear();
        offlineLookups.clear();
        selectorConfirmations.clear();
        sessions.clear();
        // Pending history writes are queued one last time; queueHistory skips any already queued.
        for (final HistoryWrite write : pendingWrites.values()) {
            queueHistory(write);
        }
        // shutdown lets queued tasks run while refusing new ones; only writes still unsaved after
        // up to three seconds remain in pendingWrites and are logged below.
        io.shutdown();
        try {
            if (!io.awaitTermination(3, TimeUnit.SECONDS)) {
                plugin.logger().warning("Teleport shutdown timed out; pending histories: " + pendingWrites.keySet());
            }
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        for (final HistoryWrite write : pendingWrites.values()) {
            plugin.logger().severe("Teleport history not saved at shutdown: owner=" + write.owner()
                    + " command=" + write.command() + " origin=" + write.origin()
                    + " cooldowns=" + write.cooldowns());
        }
    }

    /**
     * Returns false and keeps the previous settings when TeleportSettings.read rejects the config;
     * running operations keep the rules they captured either way.
     */
    public boolean reloadSettings() {
        try {
            this.settings = TeleportSettings.read(plugin.getConfig());
            return true;
        } catch (final IllegalArgumentException exception) {
            plugin.logger().warning("Kept previous teleport settings: " + exception.getMessage());
            return false;
        }
    }

    public TeleportSettings settings() {
        return settings;
    }

    /**
     * True when the same command and signature were already requested within the confirmation window;
     * otherwise this request is remembered and must be repeated.
     */
    public boolean consumeSelectorConfirmation(
            final UUID actor,
            final String command,
            final String signature
    ) {
        final long now = System.currentTimeMillis();
        final long window = settings.selectorConfirmMillis();
        // A window of zero or less turns confirmation off: any stored entry is dropped and every
        // call succeeds.
        if (window <= 0L) {
            selectorConfirmations.remove(actor);
            return true;
        }
        // Example with a 5000 ms window: a first call at 1000 stores an expiry of 6000 and returns
        // false; the same command and signature at 4000 returns true and clears it; a repeat at
        // 7000, or with a different command, stores a new entry and returns false again.
        final SelectorConfirmation previous = selectorConfirmations.get(actor);
        if (previous != null && previous.expiresAt() > now
                && previous.command().equals(command)
                && previous.signature().equals(signature)) {
            selectorConfirmations.remove(actor);
            return true;
        }
        selectorConfirmations.put(actor, new SelectorConfirmation(command, signature, now + window));
        return false;
    }

    /**
     * Ready means a session exists, its load has finished and no history write is pending.
     */
    public boolean ready(final UUID player) {
        final Session session = sessions.get(player);
        return session != null && session.loaded && !pendingWrites.containsKey(player);
    }

    public boolean warming(final UUID player) {
        return operations.containsKey(player);
    }

    public boolean historyPending(final UUID player) {
        return pendingWrites.containsKey(player);
    }

    public int pendingRequests() {
        return requests.size();
    }

    public int requestsInvolving(final UUID player) {
        return requests.involving(player, System.currentTimeMillis());
    }

    /**
     * Reports the longest remaining cooldown across all commands, rounded up to whole seconds:
     * 1001 ms left gives (1001 + 999) / 1000 = 2, exactly 1000 ms gives 1, and no session or only
     * expired entries give 0.
     */
    public long cooldownSeconds(final UUID player) {
        final Session session = sessions.get(player);
        if (session == null) {
            return 0L;
        }
        final long now = System.currentTimeMillis();
        long until = 0L;
        for (final long candidate : session.cooldowns.values()) {
            until = Math.max(until, candidate);
        }
        return until <= now ? 0L : (until - now + 999L) / 1000L;
    }

    /**
     * Handles tpa (TO_TARGET) and tpahere (HERE): the sender needs the kind's permission, must
     * pass allowed, which reports refusals to the sender, and must be ready; the request then
     * either starts at once through tpauto or is stored with an expiry and both sides are told.
     */
    public void request(Player sender, Player recipient, RequestTracker.Kind kind) {
        if (!sender.hasPermission(kind == RequestTracker.Kind.TO_TARGET
                ? "allium.tpa"
                : "allium.tpahere")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Only the sender's readiness is checked here; begin checks the mover's readiness again
        // when a warmup starts.
        if (!allowed(sender, recipient, sender, false, true) || !available(sender)) {
            return;
        }
        // Requests past their deadline are dropped first, without notice to their requesters.
        requests.expire(System.currentTimeMillis());
        // With tpauto on, the recipient accepts at once: no prompt is sent and no request is stored.
        if (tpAutoActive(recipient)) {
            // TO_TARGET moves the sender to the recipient, HERE moves the recipient to the sender;
            // the anchor's location is read through a supplier at begin and again at commit, so
            // the mover lands where the anchor stands when the warmup ends.
            final Player mover = kind == RequestTracker.Kind.TO_TARGET ? sender : recipient;
            final Player anchor = kind == RequestTracker.Kind.TO_TARGET ? recipient : sender;
            if (begin(mover, sender, kind == RequestTracker.Kind.TO_TARGET ? "tpa" : "tpahere",
                    anchor::getLocation, anchor, null, false)) {
                // Messages go out only when begin started the warmup; on failure begin has already
                // told the sender why.
                send(sender, Messages.TELEPORT_REQUEST_SENT, "{player}", recipient.getName());
                send(recipient, Messages.TELEPORT_AUTO_ACCEPTED, "{player}", sender.getName());
            }
            return;
        }
        final RequestTracker.Request request = new RequestTracker.Request(
                sender.getUniqueId(),
                recipient.getUniqueId(),
                kind,
                System.currentTimeMillis() + settings.requestExpiryMillis());
        // A refusal from the tracker leaves nothing stored and is reported to the sender as busy.
        try {
            requests.put(request);
        } catch (final IllegalStateException exception) {
            send(sender, Messages.TELEPORT_BUSY);
            return;
        }
        send(sender, Messages.TELEPORT_REQUEST_SENT, "{player}", recipient.getName());
        send(recipient, kind == RequestTracker.Kind.HERE
                ? Messages.TELEPORT_HERE_RECEIVED : Messages.TELEPORT_REQUEST_RECEIVED,
                "{player}", sender.getName());
    }

    /** An additive TPAHERE fan-out; requests are transient and never touch teleport persistence. */
    public void requestAll(
            final CommandSender actor,
            final Player anchor
    ) {
        // The actor needs allium.tpaall, and also allium.tpaall.others unless the actor is the
        // anchor.
        if (!actor.hasPermission("allium.tpaall")
                || actor != anchor && !actor.hasPermission("allium.tpaall.others")) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        // Only the anchor must be ready here; recipients are checked for readiness by begin on the
        // tpauto path only.
        if (!available(anchor)) {
            return;
        }
        // All requests of one fan-out share a single expiry.
        final long now = System.currentTimeMillis();
        requests.expire(now);
        final long expires = now + settings.requestExpiryMillis();
        int sent = 0;
        // Iterates a copy of the online players; recipients the actor cannot see or that allowed
        // rejects are skipped silently, since allowed runs with notify false.
        for (final Player recipient : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (recipient == null || !recipient.isOnline() || recipient.equals(anchor)
                    || !visible(actor, recipient)
                    || !allowed(anchor, recipient, anchor, false, false)) {
                continue;
            }
            // tpauto is applied per eligible recipient while fanning out.
            if (tpAutoActive(recipient)) {
                // Under tpauto the recipient moves to the anchor; it counts as sent only if its
                // warmup actually started.
                if (begin(recipient, anchor, "tpahere", anchor::getLocation, anchor, null, false)) {
                    send(recipient, Messages.TELEPORT_AUTO_ACCEPTED, "{player}", anchor.getName());
                    ++sent;
                }
                continue;
            }
            final RequestTracker.Request request = new RequestTracker.Request(
                    anchor.getUniqueId(),
                    recipient.getUniqueId(),
                    RequestTracker.Kind.HERE,
                    expires);
            try {
                requests.putAdditional(request);
            } catch (final IllegalStateException exception) {
                // The first refusal from the tracker ends the fan-out; recipients already prompted
                // stay counted and the rest get nothing.
                break;
            }
            send(recipient, Messages.TELEPORT_HERE_RECEIVED, "{player}", anchor.getName());
            ++sent;
        }
        // sent counts both prompts and auto-started warmups, so zero means nobody was reached.
        if (sent == 0) {
            send(actor, Messages.TELEPORT_TPAALL_NONE);
            return;
        }
        send(actor, Messages.TELEPORT_TPAALL_SENT, "{count}", Integer.toString(sent),
                "{target}", anchor.getName());
    }

    /**
     * With requester null, incoming chooses among the unexpired requests addressed to the
     * recipient; a given requester narrows it to that player's request.
     */
    public void accept(
            final Player recipient,
            final @Nullable Player requester
    ) {
        if (!recipient.hasPermission("allium.tpaccept")) {
            send(recipient, Messages.NO_PERMISSION);
            return;
        }
        final Optional<RequestTracker.Request> found = requests.incoming(
                recipient.getUniqueId(), requester == null ? null : requester.getUniqueId(),
                System.currentTimeMillis());
        if (found.isEmpty()) {
            send(recipient, Messages.TELEPORT_NO_PENDING);
            return;
        }
        final RequestTracker.Request request = found.get();
        final Player sender = plugin.getServer().getPlayer(request.requester());
        // An offline or hidden requester is answered like a missing request and its request is
        // dropped, so nothing about a hidden player is revealed.
        if (sender == null || !visible(recipient, sender)) {
            requests.remove(request.requester(), recipient.getUniqueId());
            send(recipient, Messages.TELEPORT_NO_PENDING);
            return;
        }
        // Failing the current policy drops the request; allowed has already told the sender the
        // reason.
        if (!allowed(sender, recipient, sender, false, true)) {
            requests.remove(request.requester(), recipient.getUniqueId());
            return;
        }
        final Player mover = request.kind() == RequestTracker.Kind.TO_TARGET
                ? sender : recipient;
        final Player anchor = request.kind() == RequestTracker.Kind.TO_TARGET
                ? recipient : sender;
        // A request survives until its warmup can actually start.
        if (!begin(mover, sender, request.kind() == RequestTracker.Kind.TO_TARGET ? "tpa" : "tpahere",
                anchor::getLocation, anchor, request, false)) {
            return;
        }
        // Removal by requester and recipient drops this pair's request only once its warmup is
        // running; a later interrupt does not restore it.
        requests.remove(request.requester(), recipient.getUniqueId());
        send(recipient, Messages.TELEPORT_ACCEPTED);
    }

    /**
     * Mirrors accept's lookup: an offline or hidden requester's request is dropped and answered as
     * nothing pending, otherwise both sides are told of the denial.
     */
    public void deny(final Player recipient, final @Nullable Player requester) {
        if (!recipient.hasPermission("allium.tpdeny")) {
            send(recipient, Messages.NO_PERMISSION);
            return;
        }
        final Optional<RequestTracker.Request> found = requests.incoming(
                recipient.getUniqueId(), requester == null ? null : requester.getUniqueId(),
                System.currentTimeMillis());
        if (found.isEmpty()) {
            send(recipient, Messages.TELEPORT_NO_PENDING);
            return;
        }
        final RequestTracker.Request request = found.get();
        final Player sender = plugin.getServer().getPlayer(request.requester());
        if (sender == null || !visible(recipient, sender)) {
            requests.remove(request.requester(), recipient.getUniqueId());
            send(recipient, Messages.TELEPORT_NO_PENDING);
            return;
        }
        requests.remove(request.requester(), recipient.getUniqueId());
        send(recipient, Messages.TELEPORT_DENIED);
        tell(request.requester(), Messages.TELEPORT_DENIED);
    }

    /** Cancels the sender's own requests, offline lookup and warmups; requires allium.tpacancel. */
    public void cancel(final Player sender) {
        if (!sender.hasPermission("allium.tpacancel")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Removing by the sender's UUID drops the sender's own outgoing request; the lookup
        // removal below sits left of || so it always runs, even when a request was found.
        boolean any = requests.remove(sender.getUniqueId()).isPresent();
        // an in-flight tpoffline is owned by the issuer and is dropped with it.
        any = offlineLookups.remove(sender.getUniqueId()) != null || any;
        // Interrupts warmups that move the sender or come from the sender's requests.
        for (final Operation operation : List.copyOf(operations.values())) {
            // An operation matches when the sender is its mover or sent the request behind it,
            // which covers a tpahere where the recipient is the one moving.
            if (operation.session().player == sender
                    || operation.request() != null
                    && operation.request().requester().equals(sender.getUniqueId())) {
                interrupt(operation, "cancelled");
                any = true;
            }
        }
        // With no request, lookup or operation found, the sender hears there is nothing pending.
        send(sender, any ? Messages.TELEPORT_REQUEST_CANCELLED : Messages.TELEPORT_NO_PENDING);
    }

    // Drops requests between this player and any party who can no longer see them.
    public void cancelInvisibleRequests(final Player player) {
        // A null player is ignored.
        if (player == null) {
            return;
        }
        // Each request is judged from the other party's side: an outgoing one goes when its
        // recipient is offline or cannot see this player, an incoming one when its sender is
        // offline or cannot see this player; removals are silent.
        final UUID id = player.getUniqueId();
        requests.removeIf(request -> {
            if (request.requester().equals(id)) {
                final Player recipient = plugin.getServer().getPlayer(request.recipient());
                return recipient == null || !visible(recipient, player);
            }
            if (request.recipient().equals(id)) {
                final Player sender = plugin.getServer().getPlayer(request.requester());
                return sender == null || !visible(sender, player);
            }
            return false;
        });
    }

    /**
     * Sets or flips whether the target accepts teleport requests; turning it off cancels
     * pending incoming requests and warmups.
     */
    public void toggle(final CommandSender actor, final Player target, final @Nullable Boolean on) {
        // The actor needs allium.tptoggle, plus allium.tptoggle.others when the target is someone
        // else.
        if (!actor.hasPermission("allium.tptoggle")
                || actor != target && !actor.hasPermission("allium.tptoggle.others")) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        final PreferencesModule prefs = preferences();
        // An UNAVAILABLE acceptance means the target's preferences are not known yet, so nothing
        // is read or written.
        if (prefs == null || prefs.acceptance(target.getUniqueId(),
                PreferenceKey.ACCEPT_TELEPORT_REQUESTS)
                == PreferenceSessions.Acceptance.UNAVAILABLE) {
            send(actor, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        // With on null the value flips: a target that currently ACCEPTS gets false, any other
        // state gets true.
        final boolean next = on != null ? on
                : prefs.acceptance(target.getUniqueId(), PreferenceKey.ACCEPT_TELEPORT_REQUESTS)
                != PreferenceSessions.Acceptance.ACCEPTS;
        // Incoming requests and the warmups they started are cancelled before the change is
        // stored, so they stop even if storage later fails.
        if (!next) {
            cancelIncoming(target.getUniqueId());
        }
        // The reply waits for the stored change and is delivered on the server through onServer; a
        // storage error is reported instead of the new state.
        prefs.sessions().change(
                target.getUniqueId(),
                PreferenceChange.set(PreferenceKey.ACCEPT_TELEPORT_REQUESTS, next))
                .whenComplete((row, error) -> onServer(() -> {
                    if (error != null) {
                        send(actor, Messages.TELEPORT_STORAGE_FAILED);
                    } else {
                        send(actor, next ? Messages.TELEPORT_TOGGLE_ON : Messages.TELEPORT_TOGGLE_OFF,
                                "{player}", target.getName());
                    }
                }));
    }

    /**
     * tpauto: sets or flips the preference. A recipient with the flag AND allium.tpauto AND
     * allium.tpaccept never receives a prompt: the warmup starts immediately.
     */
    public void toggleAuto(final CommandSender actor, final Player target, final @Nullable Boolean on) {
        // The actor needs allium.tpauto, plus allium.tpauto.others when the target is someone
        // else.
        if (!actor.hasPermission("allium.tpauto")
                || actor != target && !actor.hasPermission("allium.tpauto.others")) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        final PreferencesModule prefs = preferences();
        // Empty effective preferences mean they are not loaded, and nothing is changed.
        if (prefs == null || prefs.effective(target.getUniqueId()).isEmpty()) {
            send(actor, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        // With on null, the current tpAuto value is read again and flipped.
        final boolean next = on != null
                ? on
                : !prefs.effective(target.getUniqueId()).orElseThrow().tpAuto();
        // As in toggle, the reply is sent from the server once the stored change completes.
        prefs.sessions().change(target.getUniqueId(),
                PreferenceChange.set(PreferenceKey.TP_AUTO, next))
                .whenComplete((row, error) -> onServer(() -> {
                    if (error != null) {
                        send(actor, Messages.TELEPORT_STORAGE_FAILED);
                    } else {
                        send(actor, next ? Messages.TELEPORT_AUTO_ON : Messages.TELEPORT_AUTO_OFF,
                                "{player}", target.getName());
                    }
                }));
    }

    /**
     * Auto-accept needs allium.tpauto, allium.tpaccept and a loaded tpAuto preference set to true;
     * a missing module or unloaded preferences count as off.
     */
    private boolean tpAutoActive(final Player recipient) {
        if (recipient == null || !recipient.hasPermission("allium.tpauto")
                || !recipient.hasPermission("allium.tpaccept")) {
            return false;
        }
        final PreferencesModule prefs = preferences();
        return prefs != null
                && prefs.effective(recipient.getUniqueId()).map(EffectivePreferences::tpAuto).orElse(false);
    }

    /** Raytraces up to 128 blocks, teleports to the hit block's top face */
    public void jump(Player player) {
        // The ray uses FluidCollisionMode.NEVER, so water and lava do not stop it.
        if (!player.hasPermission("allium.jump")) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        final RayTraceResult hit = player.rayTraceBlocks(128, FluidCollisionMode.NEVER);
        if (hit == null || hit.getHitBlock() == null) {
            send(player, Messages.TELEPORT_JUMP_NONE);
            return;
        }
        // The landing point is the centre of the hit block's top: block (10, 64, -3) plus (0.5, 1,
        // 0.5) gives (10.5, 65, -2.5); the player's current yaw and pitch are kept.
        final Location destination = hit.getHitBlock().getLocation().add(0.5, 1, 0.5);
        destination.setYaw(player.getLocation().getYaw());
        destination.setPitch(player.getLocation().getPitch());
        // "jump" passes teleport's lowercase-command check; the destination is cloned there.
        teleport(player, destination, "jump");
    }

    /**
     * Drops every request addressed to recipient and tells each requester, then interrupts warmups
     * started from an accepted request to recipient, including ones where recipient is the mover.
     */
    private void cancelIncoming(final UUID recipient) {
        for (final RequestTracker.Request request : requests.cancelIncoming(recipient)) {
            tell(request.requester(), Messages.TELEPORT_REQUEST_CANCELLED);
        }
        for (final Operation operation : List.copyOf(operations.values())) {
            if (operation.request() != null && operation.request().recipient().equals(recipient)) {
                interrupt(operation, "recipient disabled requests");
            }
        }
    }

    /**
     * session is read before available runs, and available fails whenever it is null, so it is
     * only used after that check.
     */
    public void back(final Player player) {
        final Session session = sessions.get(player.getUniqueId());
        if (!available(player)) {
            return;
        }
        if (session.back == null) {
            send(player, Messages.TELEPORT_NO_BACK);
            return;
        }
        // location returns null when the saved world is not loaded, which is reported as unsafe.
        final Location destination = location(session.back);
        if (destination == null) {
            send(player, Messages.TELEPORT_UNSAFE);
            return;
        }
        // The supplier clones each time, so begin and complete each receive their own copy.
        begin(player, player, "back", () -> destination.clone(), null, null, false);
    }

    // The spawn of the player's primary group if loaded, else the global spawn; null before spawns load.
    private @Nullable Location configuredSpawn(final Player player) {
        if (!spawnReady) {
            return null;
        }
        // The primary group is lowercased, so "VIP" looks up "vip"; a group with no spawn, or
        // whose spawn world is unloaded, falls back to the global spawn.
        if (!groupSpawns.isEmpty()) {
            final String group = PlayerMeta.primaryGroup(plugin, player).toLowerCase(Locale.ROOT);
            final SavedLocation point = groupSpawns.get(group);
            final Location groupLocation = point == null ? null : location(point);
            if (groupLocation != null) {
                return groupLocation;
            }
        }
        return spawn == null ? null : location(spawn);
    }

    /**
     * An unset /spawn falls back to the first world's spawn. A configured spawn whose world
     * is not loaded is refused rather than replaced.
     */
    public void spawn(final Player player) {
        // Until the spawns are loaded the player is told to wait.
        if (!spawnReady) {
            send(player, Messages.TELEPORT_LOADING);
            return;
        }
        final List<World> worlds = plugin.getServer().getWorlds();
        final Location configured = configuredSpawn(player);
        // The first world's spawn is used only when no global spawn is stored; a stored global
        // spawn whose world is not loaded gives null and is reported as unsafe.
        final Location destination = configured != null
                ? configured
                : spawn == null && !worlds.isEmpty()
                ? worlds.get(0).getSpawnLocation()
                : null;
        if (destination == null) {
            send(player, Messages.TELEPORT_UNSAFE);
            return;
        }
        // destination::clone hands begin and complete fresh copies.
        begin(player, player, "spawn", destination::clone, null, null, false);
    }

    /** Sets the global spawn. */
    public void setSpawn(final Player player) {
        // "default" maps to the global spawn in the group variant.
        setSpawn(player, "default");
    }

    /** Saves the spawn for a group asynchronously; the group "default" sets the global spawn. */
    public void setSpawn(final Player player, final String rawGroup) {
        if (!player.hasPermission("allium.setspawn")) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        // Group names are lowercased before validation, so "VIP" and "vip" share one spawn; after
        // lowering they must be 1 to 58 characters of a-z, 0-9, underscore or hyphen.
        final String group = rawGroup.toLowerCase(Locale.ROOT);
        if (!group.matches("[a-z0-9_-]{1,58}")) {
            send(player, Messages.SPAWN_INVALID_GROUP);
            return;
        }

        final boolean global = group.equals("default");
        // The position is captured on the calling thread before the save is queued.
        final SavedLocation point = saved(player.getLocation());
        submit(() -> {
            try {
                checkWrite();
                // "default" is saved under "spawn", other groups under "spawn:" plus the name,
                // both owned by SERVER.
                repository.save(SERVER, global ? "spawn" : "spawn:" + group, point);
                // Memory changes only after the save succeeds, on the server through onServer; a
                // failed or rejected save leaves the old spawn in effect.
                onServer(() -> {
                    if (global) {
                        spawn = point;
                    } else {
                        groupSpawns.put(group, point);
                    }
                    send(player, global ? Messages.SPAWN_SET : Messages.SPAWN_GROUP_SET,
                            "{group}", group);
                });
            } catch (final SQLException exception) {
                onServer(() -> send(player, Messages.TELEPORT_STORAGE_FAILED));
            }
        }, () -> send(player, Messages.TELEPORT_STORAGE_FAILED));
    }

    /** Moves player end-gateway and ender-pearl arrivals to a safe return point when configured. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void gatewayReturn(final PlayerTeleportEvent event) {
        // Only end-gateway and ender-pearl arrivals are adjusted; HIGHEST priority runs after
        // lower-priority listeners have set the destination, and cancelled events are skipped.
        final PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause != PlayerTeleportEvent.TeleportCause.END_GATEWAY
                && cause != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            return;
        }
        safeGatewayReturn(event, event.getTo()).ifPresent(event::setTo);
    }

    /**
     * Entities can traverse the same Paper gateways. The Paper event class is matched by name,
     * so there is no link-time dependency on Paper.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void gatewayEntityReturn(final EntityTeleportEvent event) {
        // Only that exact class name qualifies; subclasses and plain EntityTeleportEvent instances
        // are left alone.
        if (!event.getClass().getName().equals(
                "com.destroystokyo.paper.event.entity.EntityTeleportEndGatewayEvent")) {
            return;
        }
        safeGatewayReturn(event, event.getTo()).ifPresent(event::setTo);
    }

    /**
     * Reads the end-gateway settings on every event, defaulting to enabled, a maximum distance of
     * 512 from the centre and a search radius of 5; an empty result leaves the event's destination
     * as it is.
     */
    private Optional<Location> safeGatewayReturn(final Event event, final Location destination) {
        final FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("end-gateway.enabled", true)) {
            return Optional.empty();
        }
        return gatewayReturn.resolve(
                destination,
                EndGatewayReturn.exit(event),
                config.getInt("end-gateway.max-distance-from-center", 512),
                config.getInt("end-gateway.search-radius", 5));
    }

    // A death respawn without bed or anchor goes home when teleport.respawn-at-home is on and a
    // home is available, otherwise to the configured spawn.
    @EventHandler(priority = EventPriority.NORMAL)
    public void respawn(final PlayerRespawnEvent event) {
        // Only death respawns without a bed or respawn anchor are handled.
        if (event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH
                || event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        final Player player = event.getPlayer();
        final ModuleManager modules = plugin.getModuleManager();
        // RTP handles death respawns itself when its on-death option is enabled.
        if (modules != null
                && modules.getModule("rtp") instanceof RtpModule rtp
                && rtp.isEnabled()
                && rtp.rtp() != null
                && rtp.rtp().settings().onDeath()) {
            return;
        }
        // The home path needs the module manager, the respawn-at-home setting (default true) and
        // an enabled travel module with a service; a null respawnHome falls through to the
        // configured spawn.
        if (modules != null
                && plugin.getConfig().getBoolean("teleport.respawn-at-home", true)
                && modules.getModule("travel") instanceof TravelModule travel
                && travel.isEnabled()
                && travel.travel() != null) {
            final var home = travel.travel().respawnHome(player);
            if (home != null) {
                event.setRespawnLocation(home);
                return;
            }
        }
        // With no configured spawn, or spawns still loading, the respawn location chosen by the
        // server stays.
        final Location destination = configuredSpawn(player);
        if (destination != null) {
            event.setRespawnLocation(destination);
        }
    }

    /** Remaining cooldown in seconds for the mover's command; zero when the actor bypasses it. */
    public long cooldownSeconds(
            final CommandSender actor,
            final UUID mover,
            final String command
    ) {
        // Same rounding as the whole-player version: 2500 ms left reports 3; a bypassing actor, an
        // unknown mover or an expired entry reports 0.
        if (cooldownBypass(actor, command)) {
            return 0L;
        }
        final Session session = sessions.get(mover);
        if (session == null) {
            return 0L;
        }
        final long until = session.cooldowns.getOrDefault(command, 0L);
        final long now = System.currentTimeMillis();
        return until <= now ? 0L : (until - now + 999L) / 1000L;
    }

    /**
     * The mover's flight ability and the actor's allium.teleport.unsafe permission pick the
     * relaxed rules, applied to the current settings.
     */
    public TeleportSettings safetyRulesFor(final Player mover, final CommandSender actor) {
        return safetyRules(mover, actor, settings);
    }

    /** Teleports the mover to a fixed location on the actor's behalf. */
    public void forceLocation(
            final CommandSender actor,
            final Player mover,
            final Location destination,
            final String command
    ) {
        // Uses an outcome handler that ignores the result.
        forceLocation(actor, mover, destination, command, arrived -> { });
    }

    /**
     * Uses the same warmup, cooldown and reply path as other teleports. A refusal or rejected
     * begin reports false immediately; an admitted teleport reports its result when it ends.
     */
    public void forceLocation(
            final CommandSender actor,
            final Player mover,
            final Location destination,
            final String command,
            final Consumer<Boolean> outcome
    ) {
        // The actor needs the command's permission and must see the mover; either failure reports
        // NO_PERMISSION and false.
        if (!actor.hasPermission(permission(command)) || !visible(actor, mover)) {
            send(actor, Messages.NO_PERMISSION);
            outcome.accept(false);
            return;
        }
        // The toggle override is computed once here and reused on every policy check.
        final boolean bypassToggle = overridesToggle(actor, command);
        // The destination is copied now, so later changes to the caller's Location do not move the
        // target.
        final Location snapshot = destination.clone();
        // The policy runs at begin and again in complete: the actor must still see the mover, and
        // then self-moves and non-player actors pass; otherwise silent forced allowed checks must
        // pass in both directions, grouped together because && binds tighter than ||.
        final boolean begun = begin(mover, actor, command, () -> snapshot.clone(), null, null, false,
                () -> visible(actor, mover)
                        && (actor == mover || !(actor instanceof Player issuer)
                        || allowed(issuer, mover, actor, true, false, bypassToggle)
                        && allowed(mover, issuer, actor, true, false, bypassToggle)),
                outcome);
        // begin sends its own refusal messages but never calls outcome when it returns false, so
        // the false is delivered here exactly once.
        if (!begun) {
            outcome.accept(false);
        }
    }

    public void force(final CommandSender actor, final Player mover, final Player target, final String command) {
        final boolean bypassToggle = overridesToggle(actor, command);
        // multi holds for tphere and tpohere, self-moves, allium.tp.others, or tpo with
        // allium.tpo; a player moving someone else with plain tp therefore needs allium.tp.others.
        final boolean multi = command.equals("tphere")
                || command.equals("tpohere")
                || mover == actor
                || actor.hasPermission("allium.tp.others")
                || command.equals("tpo") && actor.hasPermission("allium.tpo");
        // Non-player actors skip the multi rule; both allowed calls are forced and silent, so one
        // refusal message covers every reason.
        final boolean allowed = actor.hasPermission("allium." + command)
                && (!(actor instanceof Player) || multi)
                && visible(actor, mover) && visible(actor, target)
                && allowed(mover, target, actor, true, false, bypassToggle)
                && allowed(target, mover, actor, true, false, bypassToggle);
        // Sensitive cross-player movement is audited before and after committing attempt.
        plugin.logger().info("Teleport audit actor=" + actor.getName()
                + " mover=" + mover.getUniqueId()
                + " target=" + target.getUniqueId()
                + " command=" + command
                + " result=" + (allowed ? "authorized" : "denied")
                + " reason=" + (allowed ? "explicit-force-permission" : "permission-or-recipient-policy")
                + " authorized=" + allowed
                + " toggleBypass=" + bypassToggle);
        // Refusals name the target but not the reason.
        if (!allowed) {
            send(actor, Messages.TELEPORT_REFUSED, "{player}", target.getName());
            return;
        }
        // force true makes complete recheck visibility, preferences and tp.others before moving;
        // target::getLocation yields the target's position at commit.
        begin(mover, actor, command, target::getLocation, target, null, true);
    }

    /** Moves every visible, eligible online player to the anchor, without warmup. */
    public void forceAll(
            final CommandSender actor,
            final Player anchor
    ) {
        // The actor needs allium.tpall and must see the anchor.
        if (!actor.hasPermission("allium.tpall") || !visible(actor, anchor)) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        int moved = 0;
        // Each eligible mover goes through begin with force on and the toggle bypass passed as
        // true, so recipients refusing requests are still moved while ignores apply unless the
        // actor has the ignore bypass; "tpall" has no warmup in begin, so moves happen during this
        // loop.
        for (final Player mover : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (mover == anchor || !visible(actor, mover)
                    || !allowed(mover, anchor, actor, true, false, true)
                    || !allowed(anchor, mover, actor, true, false, true)) {
                continue;
            }
            if (begin(mover, actor, "tpall", anchor::getLocation, anchor, null, true)) {
                ++moved;
            }
        }
        plugin.logger().info("Teleport audit actor=" + actor.getName() + " command=tpall anchor="
                + anchor.getUniqueId() + " moved=" + moved);
        if (moved == 0) {
            send(actor, Messages.TELEPORT_ALL_NONE);
        } else {
            send(actor, Messages.TELEPORT_ALL, "{count}", Integer.toString(moved),
                    "{player}", anchor.getName());
        }
    }

    /**
     * True for the general toggle bypass, or for tpo, tpohere or tpall when the actor holds that
     * same command's permission.
     */
    private static boolean overridesToggle(
            final CommandSender actor,
            final String command
    ) {
        return actor.hasPermission("allium.teleport.bypass.toggle")
                || command.equals("tpo") && actor.hasPermission("allium.tpo")
                || command.equals("tpohere") && actor.hasPermission("allium.tpohere")
                || command.equals("tpall") && actor.hasPermission("allium.tpall");
    }

    /** Registers the world-entry node with a true default unless it is already registered. */
    public void registerWorldPermission(final World world) {
        // A missing world, world name, server or plugin manager does nothing.
        if (world == null || world.getName() == null
                || plugin.getServer() == null || plugin.getServer().getPluginManager() == null) {
            return;
        }
        // Example: world "World_Nether" gives the node allium.worlds.world_nether.
        final String node = WORLD_PERMISSION_PREFIX + world.getName().toLowerCase(Locale.ROOT);
        final PluginManager manager = plugin.getServer().getPluginManager();
        // A node already registered keeps its own default; only unregistered nodes get a TRUE
        // default here.
        if (manager.getPermission(node) == null) {
            try {
                manager.addPermission(new Permission(node,
                        "Allows entering world " + world.getName(),
                        PermissionDefault.TRUE));
            } catch (final IllegalArgumentException ignored) {
                // Already registered; the existing node is kept.
            }
        }
    }

    /**
     * Covers worlds loaded before enable; worldLoaded handles later ones.
     */
    private void registerWorldPermissions() {
        if (plugin.getServer() == null || plugin.getServer().getWorlds() == null) {
            return;
        }
        for (final World world : plugin.getServer().getWorlds()) {
            registerWorldPermission(world);
        }
    }

    /**
     * A null player or world, or a world without a name, is allowed.
     */
    public boolean canEnterWorld(final Player player, final @Nullable World world) {
        if (player == null || world == null || world.getName() == null) {
            return true;
        }
        final String node = WORLD_PERMISSION_PREFIX + world.getName().toLowerCase(Locale.ROOT);
        // An explicit grant allows; an explicitly set node that is not granted refuses.
        if (player.hasPermission(node)) {
            return true;
        }
        if (player.isPermissionSet(node)) {
            return false;
        }
        // Without an explicit setting, only a registered FALSE default denies entry.
        final PluginManager manager = plugin.getServer() == null ? null : plugin.getServer().getPluginManager();
        // Only a registered FALSE default blocks a player without an explicit setting. Example: a
        // node registered with default OP, checked for a non-operator with no explicit setting:
        // hasPermission is false, isPermissionSet is false, and OP is not FALSE, so entry is
        // allowed.
        final Permission registered = manager == null ? null : manager.getPermission(node);
        return registered == null || registered.getDefault() != PermissionDefault.FALSE;
    }

    /** Teleports to an offline player's saved logout location. */
    public void offline(final Player mover, final String name) {
        // Checks run in order: feature enabled, permission, mover ready, nothing already running,
        // and a valid player name.
        if (!offlineEnabled()) {
            send(mover, Messages.MODULE_DISABLED);
            return;
        }
        if (!mover.hasPermission("allium.tp.offline")) {
            send(mover, Messages.NO_PERMISSION);
            return;
        }
        if (!available(mover)) {
            return;
        }
        // Any lookup, even one past loading, makes a second /tpoffline busy.
        if (operations.containsKey(mover.getUniqueId()) || offlineLookups.containsKey(mover.getUniqueId())) {
            send(mover, Messages.TELEPORT_BUSY);
            return;
        }
        if (!NameCache.isValidName(name)) {
            send(mover, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
            return;
        }
        // An online target is handled as an ordinary /tp.
        final Player live = plugin.getServer().getPlayerExact(name);
        // An online target is not looked up at all.
        if (live != null) {
            // A hidden online target is reported as unavailable.
            if (!visible(mover, live)) {
                send(mover, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
                return;
            }
            // The mover acts as its own actor, so force applies /tp's permission and visibility
            // rules.
            force(mover, mover, live, "tp");
            return;
        }
        final PlayerNameService names = plugin.getPlayerNames();
        // A missing name service is answered as loading.
        if (names == null) {
            send(mover, Messages.TELEPORT_LOADING);
            return;
        }
        // The query remembers the mover's current Session so a rejoin invalidates it through
        // offlineCurrent.
        final OfflineLookup query = new OfflineLookup(sessions.get(mover.getUniqueId()));
        offlineLookups.put(mover.getUniqueId(), query);
        // Each callback rechecks offlineCurrent first, so a cancel, a quit or a newer lookup
        // silences it.
        names.resolve(name).whenComplete((found, error) -> onServer(() -> {
            if (!offlineCurrent(mover, query)) {
                return;
            }
            if (error != null) {
                offlineFailed(mover, query, Messages.TELEPORT_STORAGE_FAILED);
                return;
            }
            if (found.isEmpty()) {
                offlineFailed(mover, query, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
                return;
            }
            query.target = found.get().uuid();
            query.name = found.get().name();
            // A target that came online during the name lookup is reported as unavailable rather
            // than switched to a live /tp.
            if (plugin.getServer().getPlayer(query.target) != null) {
                offlineFailed(mover, query, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
                return;
            }
            // The logout point is read on io; a rejected submission ends the lookup as busy.
            submit(() -> {
                try {
                    final Optional<SavedLocation> point = repository.load(query.target, "logout");
                    onServer(() -> {
                        if (!offlineCurrent(mover, query)) {
                            return;
                        }
                        // A cleared valid flag means the target joined meanwhile; that or a
                        // currently online target refuses.
                        if (!query.valid
                                || plugin.getServer().getPlayer(query.target) != null
                                || point.isEmpty()) {
                            offlineFailed(mover, query, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
                            return;
                        }
                        final Location destination = location(point.get());
                        if (destination == null) {
                            offlineFailed(mover, query, Messages.TELEPORT_UNSAFE);
                            return;
                        }
                        // loading is cleared before begin because begin treats the mover's loading
                        // lookup as busy; the finished lookup stays registered during the warmup
                        // so complete can log and name the target.
                        query.loading = false;
                        // The policy is rechecked at commit: feature still enabled, still the
                        // current lookup, and the target neither joined nor online.
                        if (!begin(mover, mover, "tpoffline", () -> destination.clone(), null, null,
                                false, () -> offlineEnabled() && offlineCurrent(mover, query)
                                        && query.valid
                                        && plugin.getServer().getPlayer(query.target) == null)) {
                            // Two-argument remove drops only this query, never a newer one.
                            offlineLookups.remove(mover.getUniqueId(), query);
                        }
                    });
                } catch (final SQLException | RuntimeException exception) {
                    // SQL and runtime failures during the load both end the lookup with a storage
                    // message.
                    onServer(() -> offlineFailed(mover, query, Messages.TELEPORT_STORAGE_FAILED));
                }
            }, () -> offlineFailed(mover, query, Messages.TELEPORT_BUSY));
        }));
    }

    /**
     * The module flag defaults to on; without a command manager only that flag counts.
     */
    private boolean offlineEnabled() {
        return plugin.getConfig().getBoolean("modules.teleport", true)
                && (plugin.getCommandManager() == null
                || !plugin.getCommandManager().getFamilyPolicy().isDisabled("tpoffline"));
    }

    /**
     * Current means the service is open, this exact query is still registered for the player, and
     * the Session captured at issue is still the player's current one.
     */
    private boolean offlineCurrent(final Player player, final OfflineLookup query) {
        return !closed && offlineLookups.get(player.getUniqueId()) == query && same(query.session);
    }

    /**
     * Only a query still registered sends its message, so superseded or cancelled lookups end
     * silently.
     */
    private void offlineFailed(final Player player, final OfflineLookup query, final Messages message) {
        if (offlineLookups.remove(player.getUniqueId(), query)) {
            send(player, message);
        }
    }

    /**
     * Maps the internal names whose permission differs from allium.<command>: tpoffline needs
     * allium.tp.offline and there needs allium.tpthere.
     */
    private static String permission(final String command) {
        return command.equals("tpoffline") ? "allium.tp.offline"
                : command.equals("there") ? "allium.tpthere" : "allium." + command;
    }

    /**
     * The position is captured on the calling thread; a failed or rejected write only logs,
     * leaving the previously stored logout point.
     */
    private void saveLogout(final Player player) {
        final UUID id = player.getUniqueId();
        final SavedLocation point = saved(player.getLocation());
        submit(() -> {
            try {
                checkWrite();
                repository.save(id, "logout", point);
            } catch (final SQLException | RuntimeException exception) {
                plugin.logger().warning("Logout teleport location could not be saved for " + id
                        + "; the previous last-known position is retained.");
            }
        }, () -> plugin.logger().warning("Logout teleport queue full for " + id
                + "; the previous last-known position is retained."));
    }

    /**
     * The command must be one or more lowercase letters, e.g. "home" but not "Home" or "tp2",
     * since it is used as a permission suffix and a cooldown key.
     */
    public boolean teleport(
            final Player mover,
            final Location destination,
            final String command
    ) {
        if (!command.matches("[a-z]+")) {
            throw new IllegalArgumentException("canonical teleport command required");
        }
        // Copied so later changes to the caller's Location do not affect the teleport.
        final Location snapshot = destination.clone();
        return begin(mover, mover, command, () -> snapshot.clone(), null, null, false);
    }

    /** Reports the result to outcome; false is reported at once when the teleport cannot start. */
    public boolean teleport(
            final Player mover,
            final Location destination,
            final String command,
            final Consumer<Boolean> outcome
    ) {
        // outcome must be non-null; it receives false here only when begin refused, otherwise it
        // is called once when complete, interrupt or disable ends the operation.
        if (!command.matches("[a-z]+")) {
            throw new IllegalArgumentException("canonical teleport command required");
        }
        final Location snapshot = destination.clone();
        final boolean begun = begin(mover, mover, command, () -> snapshot.clone(), null, null, false,
                () -> true, Objects.requireNonNull(outcome));
        if (!begun) {
            outcome.accept(false);
        }
        return begun;
    }

    /** Registers or removes a per-command cooldown override; a negative result keeps the configured one. */
    public void cooldownProvider(
            final String command,
            final @Nullable ToLongFunction<Player> provider
    ) {
        // Providers are keyed by exact command text and consulted only when a teleport completes;
        // null unregisters.
        if (provider == null) {
            cooldownProviders.remove(command);
        } else {
            cooldownProviders.put(command, provider);
        }
    }

    /** The destination is computed at start and again at commit; the teleport stops once policy fails. */
    public boolean teleport(
            final Player mover,
            final Supplier<Location> destination,
            final String command,
            final BooleanSupplier policy
    ) {
        // The supplier is called at begin and again at complete, and policy at both points too.
        if (!command.matches("[a-z]+")) {
            throw new IllegalArgumentException("canonical teleport command required");
        }
        return begin(mover, mover, command, destination, null, null, false, Objects.requireNonNull(policy));
    }

    /**
     * Shortest overload: the policy always passes and there is no outcome handler.
     */
    private boolean begin(
            final Player mover,
            final CommandSender actor,
            final String command,
            final Supplier<Location> destination,
            final @Nullable Player anchor,
            final @Nullable RequestTracker.Request request,
            final boolean force
    ) {
        return begin(mover, actor, command, destination, anchor, request, force, () -> true);
    }

    /**
     * Adds a policy but no outcome handler.
     */
    private boolean begin(
            final Player mover,
            final CommandSender actor,
            final String command,
            final Supplier<Location> destination,
            final @Nullable Player anchor,
            final @Nullable RequestTracker.Request request,
            final boolean force,
            final BooleanSupplier policy
    ) {
        return begin(mover, actor, command, destination, anchor, request, force, policy, null);
    }

    /**
     * Returns true once an Operation is registered, whether it then warms up or completes at once;
     * every false return happens before registration and after a message to the actor, or to the
     * mover for readiness.
     */
    private boolean begin(
            final Player mover,
            final CommandSender actor,
            final String command,
            final Supplier<Location> destination,
            final @Nullable Player anchor,
            final @Nullable RequestTracker.Request request,
            final boolean force,
            final BooleanSupplier policy,
            final @Nullable Consumer<Boolean> outcome
    ) {
        // The permission is checked on the actor, not the mover.
        if (!actor.hasPermission(permission(command))) {
            send(actor, Messages.NO_PERMISSION);
            return false;
        }
        // available sends its loading message to the mover.
        if (!available(mover)) {
            return false;
        }
        // A policy that already fails refuses the command right away.
        if (!policy.getAsBoolean()) {
            send(actor, Messages.TELEPORT_INTERRUPTED, "{reason}", "destination is no longer available");
            return false;
        }
        // Only a lookup still loading blocks; the mover's own tpoffline lookup has loading cleared
        // before it calls begin, so it passes.
        if (operations.containsKey(mover.getUniqueId())
                || offlineLookups.containsKey(mover.getUniqueId()) && offlineLookups.get(mover.getUniqueId()).loading) {
            send(actor, Messages.TELEPORT_BUSY);
            return false;
        }
        final Session session = sessions.get(mover.getUniqueId());
        final long now = System.currentTimeMillis();
        // session is non-null here because available required it.
        if (!cooldownBypass(actor, command) && session.cooldowns.getOrDefault(command, 0L) > now) {
            // Example: 2500 ms left gives (2500 + 999) / 1000 = 3, shown as "3s".
            send(actor, Messages.COOLDOWN_ACTIVE, "{time}",
                    Long.toString((session.cooldowns.get(command) - now + 999L) / 1000L) + "s");
            return false;
        }
        // Both actor and mover are told when the mover may not enter the target world.
        final TeleportSettings rules = settings;
        // The destination supplier is called once here for the checks; complete calls it again.
        final Location wanted = destination.get();
        if (wanted != null && wanted.getWorld() != null
                && !canEnterWorld(mover, wanted.getWorld())) {
            // Both sides hear the denial, the mover only when it is not the actor.
            send(actor, Messages.WORLD_ACCESS_DENIED, "{world}", wanted.getWorld().getName());
            if (actor != mover) {
                send(mover, Messages.WORLD_ACCESS_DENIED, "{world}", wanted.getWorld().getName());
            }
            return false;
        }
        if (safety.ungenerated(wanted, rules)) {
            send(actor, Messages.TELEPORT_UNGENERATED);
            return false;
        }
        // The resolved location only gates the start; complete resolves again from a fresh
        // destination.
        final Optional<Location> checked = safety.resolve(
                wanted, safetyRules(mover, actor, rules));
        if (checked.isEmpty()) {
            send(actor, Messages.TELEPORT_UNSAFE);
            return false;
        }
        // tpall, the general warmup bypass, or a per-type timer.bypass permission on the actor
        // skip the warmup.
        final long warmup = command.equals("tpall")
                || actor.hasPermission("allium.teleport.bypass.warmup")
                || typed(actor, "timer.bypass", command) ? 0L : rules.warmupMillis();
        // Whole seconds rounded up, at least 1 for any positive warmup: 3500 ms gives 4, 200 ms
        // gives 1, and 0 gives 0.
        final long initialSeconds = warmup <= 0L ? 0L : Math.max(1L, (warmup + 999L) / 1000L);
        // origin is the mover's position now, used by move for the tolerance check; mayMove comes
        // from the mover's timer.move permission; the one-element array lets tickWarmup update the
        // last shown second inside the record.
        final Operation operation = new Operation(session, actor, command, destination, anchor, request,
                force, mover.getLocation().clone(), now + warmup, rules,
                policy, typed(mover, "timer.move", command), new long[]{initialSeconds}, outcome,
                // whether /back returns to a death point, for the success message
                command.equals("back") && session.backIsDeath);
        // Registered before complete runs, because complete does nothing unless operations still
        // maps the mover to this instance.
        operations.put(mover.getUniqueId(), operation);
        // With no warmup the teleport finishes inside this call, and true is returned even when
        // complete then refuses.
        if (warmup == 0L) {
            complete(operation);
        } else {
            send(mover, Messages.TELEPORT_WARMUP,
                    "{warmup}", Long.toString(initialSeconds),
                    "{time}", Long.toString(initialSeconds));
        }
        return true;
    }

    // Redraws the action bar only when the whole-second countdown changes.
    private void tickWarmup(final Operation operation, final long now) {
        // A due or overdue operation is left for the timer to complete.
        final long remaining = operation.due() - now;
        if (remaining <= 0L) {
            return;
        }
        // Example: 2100 ms remaining gives 3; the bar is sent only when this differs from the
        // stored second, so it changes about once a second rather than on every run.
        final long seconds = Math.max(1L, (remaining + 999L) / 1000L);
        if (seconds == operation.lastWarmupSecond()[0]) {
            return;
        }
        operation.lastWarmupSecond()[0] = seconds;
        final Player mover = operation.session().player;
        // Only sent while the mover is online as the same Player object.
        if (samePlayer(mover)) {
            final String formatted = Long.toString(seconds);
            plugin.getMessageManager().sendActionBarUpdate(mover, Messages.TELEPORT_WARMUP,
                    "{warmup}", formatted, "{time}", formatted);
        }
    }

    /**
     * Runs when the timer finds the operation due, or directly from begin without warmup. It
     * rechecks policy, issuer presence, permission, cooldown, mover and anchor presence, an
     * accepted request and forced-move rules, interrupting with a reason on the first failure.
     * Then it checks world access and safety on a fresh destination, moves the mover, records
     * /back and the cooldown, and saves history before the success message.
     */
    private void complete(final Operation operation) {
        final UUID id = operation.session().player.getUniqueId();
        // A stale call for an operation already replaced or removed does nothing.
        if (operations.get(id) != operation) return;
        final Player mover = operation.session().player;
        if (!operation.policy().getAsBoolean()) {
            interrupt(operation, "destination is no longer available");
            return;
        }
        // A player issuer must still be online as the same object; console and other senders skip
        // this.
        if (operation.actor() instanceof Player actor && !samePlayer(actor)) {
            interrupt(operation, "issuing player went offline");
            return;
        }
        if (!operation.actor().hasPermission(permission(operation.command()))) {
            interrupt(operation, "permission changed");
            return;
        }
        // The cooldown is checked again right before moving.
        if (!cooldownBypass(operation.actor(), operation.command())
                && operation.session().cooldowns.getOrDefault(operation.command(), 0L)
                > System.currentTimeMillis()) {
            interrupt(operation, "cooldown changed");
            return;
        }
        // The mover's Session must still be current, and an anchor, when present, must still be
        // online as the same object.
        if (!same(operation.session()) || operation.anchor() != null && !samePlayer(operation.anchor())) {
            interrupt(operation, "player went offline");
            return;
        }

        // An accepted request is checked again against current permissions and preferences.
        if (operation.request() != null) {
            // Both parties must be online, the recipient must still hold allium.tpaccept, and a
            // silent non-forced allowed check must pass.
            final RequestTracker.Request request = operation.request();
            final Player sender = plugin.getServer().getPlayer(request.requester());
            final Player recipient = plugin.getServer().getPlayer(request.recipient());
            if (sender == null || recipient == null
                    || !recipient.hasPermission("allium.tpaccept")
                    || !allowed(sender, recipient, sender, false, false)) {
                interrupt(operation, "request policy changed");
                return;
            }
        }
        if (operation.force()) {
            // Forced teleports recheck permission, visibility and preferences at commit.
            final boolean bypassToggle = overridesToggle(operation.actor(), operation.command());
            // A player issuer using tp on someone else needs allium.tp.others; in any case the
            // issuer must still see mover and anchor, and forced allowed checks must pass both
            // ways with the toggle override recomputed now.
            if (operation.command().equals("tp")
                    && operation.actor() instanceof Player
                    && mover != operation.actor()
                    && !operation.actor().hasPermission("allium.tp.others")
                    || !visible(operation.actor(), mover)
                    || !visible(operation.actor(), operation.anchor())
                    || !allowed(mover, operation.anchor(), operation.actor(), true, false, bypassToggle)
                    || !allowed(operation.anchor(), mover, operation.actor(), true, false, bypassToggle)) {
                interrupt(operation, "teleport policy changed");
                return;
            }
        }
        // A fresh destination, e.g. the anchor's current position.
        final Location targetLoc = operation.destination().get();
        // World access is checked again at commit.
        if (targetLoc != null && targetLoc.getWorld() != null
                && !canEnterWorld(mover, targetLoc.getWorld())) {
            // A world denial at commit ends the operation with false, drops the mover's lookup,
            // and sends the world message instead of an interrupt message.
            operations.remove(id);
            offlineLookups.remove(id);
            finish(operation, false);
            send(operation.actor(), Messages.WORLD_ACCESS_DENIED, "{world}",
                    targetLoc.getWorld().getName());
            if (operation.actor() != mover) {
                send(mover, Messages.WORLD_ACCESS_DENIED, "{world}", targetLoc.getWorld().getName());
            }
            return;
        }
        final Optional<Location> destination = safety.resolve(
                targetLoc, safetyRules(mover, operation.actor(), operation.rules()));
        if (destination.isEmpty()) {
            // An unsafe destination at commit ends the same way, with the unsafe message to the
            // actor.
            operations.remove(id);
            offlineLookups.remove(id);
            finish(operation, false);
            send(operation.actor(), Messages.TELEPORT_UNSAFE);
            return;
        }
        // The lookup is taken before removal so the audit and success message can use the target's
        // id and name.
        final OfflineLookup offline = operation.command().equals("tpoffline") ? offlineLookups.get(id) : null;
        // The pre-teleport position becomes the /back point.
        final Location origin = mover.getLocation().clone();
        // Removed before teleporting, so events fired during the move find no operation for this
        // mover.
        operations.remove(id);
        offlineLookups.remove(id);
        // externalTeleport skips UUIDs in committing; the finally clears the mark even if the
        // teleport call throws.
        committing.add(id);
        // Only warmed teleports had a countdown on the action bar to clear.
        if (operation.lastWarmupSecond()[0] > 0L && samePlayer(mover)) {
            plugin.getMessageManager().clearActionBarIfPresent(mover, Messages.TELEPORT_WARMUP);
        }
        final Rides rides = Rides.current();
        boolean success;
        try {
            // Rides.teleport is used when Rides.current() returns one, otherwise Player.teleport;
            // a false result is reported to the actor as cancelled by another plugin.
            success = rides != null
                    ? rides.teleport(mover, destination.get(), PlayerTeleportEvent.TeleportCause.PLUGIN)
                    : mover.teleport(destination.get(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        } finally {
            committing.remove(id);
        }
        if (!success) {
            finish(operation, false);
            send(operation.actor(), Messages.TELEPORT_INTERRUPTED,
                    "{reason}", "cancelled by another plugin");
            return;
        }
        // The outcome sees true as soon as the move succeeds, before history is saved.
        finish(operation, true);
        // anchor is non-null here, because force and forceAll are the only callers passing force
        // true and both pass an anchor.
        if (operation.force()) {
            plugin.logger().info("Teleport audit completed actor=" + operation.actor().getName()
                    + " mover=" + id
                    + " target=" + operation.anchor().getUniqueId()
                    + " command=" + operation.command()
                    + " result=completed reason=bukkit-teleport-success"
                    + " world=" + mover.getWorld().getUID());
        }
        if (offline != null) {
            plugin.logger().info("Offline teleport audit actor=" + mover.getUniqueId()
                    + " target=" + offline.target + " result=completed"
                    + " world=" + mover.getWorld().getUID());
        }
        final Session session = operation.session();
        session.back = saved(origin);
        session.backIsDeath = false;
        // The cooldown comes from the settings captured at start unless a provider overrides it;
        // a bypassing actor leaves no cooldown.
        long configured = operation.rules().cooldown(operation.command());
        // Example: a configured cooldown of 30000 ms with a provider returning -1 keeps 30000,
        // while one returning 5000 uses 5000; a bypassing actor gets until equal to now, so the
        // stored entry is already expired.
        final ToLongFunction<Player> provider = cooldownProviders.get(operation.command());
        if (provider != null) {
            final long custom = provider.applyAsLong(mover);
            if (custom >= 0L) {
                configured = custom;
            }
        }
        final long until = System.currentTimeMillis()
                + (cooldownBypass(operation.actor(), operation.command()) ? 0L : configured);
        // Stored even when bypassed, overwriting any earlier value for this command.
        session.cooldowns.put(operation.command(), until);
        // Read after the move, for the position message.
        final Location landed = mover.getLocation();
        // Coordinates are reported only for the listed commands when there is no anchor; other
        // teleports name their target.
        final boolean position = operation.anchor() == null
                && Set.of("tp", "tpo", "tppos", "top", "bottom", "jump", "rtp")
                .contains(operation.command());
        // The success message waits for the history save and is skipped if the player has since
        // left, or if the save never succeeds.
        saveHistory(session, session.back, operation.command(), until, 0, () -> {
            if (position) {
                send(mover, Messages.TELEPORT_POSITION,
                        "{x}", coordinate(landed.getX()), "{y}", coordinate(landed.getY()),
                        "{z}", coordinate(landed.getZ()),
                        "{world}", landed.getWorld() == null ? "?" : landed.getWorld().getName());
                return;
            }
            final Messages message = switch (operation.command()) {
                case "back" -> operation.backDeath() ? Messages.TELEPORT_BACK_DEATH : Messages.TELEPORT_BACK;
                case "spawn" -> Messages.SPAWN_TELEPORT;
                case "tpoffline" -> Messages.TELEPORT_OFFLINE_SUCCESS;
                default -> Messages.TELEPORT_SUCCESS;
            };
            // {target} is the offline player's resolved name, else the command name when there is
            // no anchor, else the anchor's name.
            send(mover, message, "{target}", offline != null ? offline.name
                    : operation.anchor() == null ? operation.command() : operation.anchor().getName());
        });
    }

    /**
     * One decimal with Locale.ROOT, so the separator is always a point: 64.98 gives "65.0".
     */
    private static String coordinate(final double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** The command itself, plus its permission group when it has one. */
    static List<String> typeNames(final String command) {
        // Example: "tpo" gives [tpo, tp], "home" gives [home, homes], and "rtp" gives [rtp].
        final String group = switch (command) {
            case "tpa", "tpahere" -> "requests";
            case "warp" -> "warps";
            case "home" -> "homes";
            case "tpo" -> "tp";
            case "tpohere" -> "tphere";
            default -> null;
        };
        return group == null ? List.of(command) : List.of(command, group);
    }

    /** True when the sender holds the family's permission for the command or its group. */
    private static boolean typed(final CommandSender actor, final String family, final String command) {
        // Example: typed(actor, "timer.bypass", "tpa") passes with
        // allium.teleport.timer.bypass.tpa or allium.teleport.timer.bypass.requests.
        for (final String type : typeNames(command)) {
            if (actor.hasPermission("allium.teleport." + family + "." + type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either the global cooldown bypass or a per-type cooldown.bypass permission.
     */
    private static boolean cooldownBypass(final CommandSender actor, final String command) {
        return actor.hasPermission("allium.teleport.bypass.cooldown")
                || typed(actor, "cooldown.bypass", command);
    }

    /** Adjusts the safety rules for movers who can fly and actors allowed unsafe destinations. */
    private static TeleportSettings safetyRules(final Player mover, final CommandSender actor,
                                                final TeleportSettings rules) {
        // Flight counts when the mover may fly or is in creative or spectator mode.
        final boolean flight = mover.getAllowFlight()
                || mover.getGameMode() == GameMode.CREATIVE
                || mover.getGameMode() == GameMode.SPECTATOR;
        return rules.forMover(flight, actor.hasPermission("allium.teleport.unsafe"));
    }

    /**
     * Overload without the toggle override.
     */
    private boolean allowed(
            final Player requester,
            final Player recipient,
            final CommandSender actor,
            final boolean force,
            final boolean notify
    ) {
        return allowed(requester, recipient, actor, force, notify, false);
    }

    /**
     * Decides whether requester may be teleported relative to recipient, with the first refusal
     * winning: presence and visibility, self-target, the recipient's acceptance preference, then
     * whether the recipient ignores the requester. With notify set, the refusal goes to the actor
     * with the recipient's name.
     */
    private boolean allowed(
            final Player requester,
            final Player recipient,
            final CommandSender actor,
            final boolean force,
            final boolean notify,
            final boolean bypassToggle
    ) {
        Messages refusal = null;
        // Absent or hidden players are reported as not found, so hidden players are not disclosed.
        if (!samePlayer(requester) || !samePlayer(recipient) || !visible(actor, recipient)
                || !force && !visible(recipient, requester)) {
            // With force, the recipient need not see the requester; the actor must always see the
            // recipient.
            refusal = Messages.PLAYER_NOT_FOUND;
        } else if (requester == recipient) {
            refusal = Messages.TELEPORT_SELF;
        } else {
            final PreferencesModule prefs = preferences();
            final PreferenceSessions.Acceptance acceptance;
            if (prefs == null) {
                acceptance = PreferenceSessions.Acceptance.UNAVAILABLE;
            } else {
                acceptance = prefs.acceptance(recipient.getUniqueId(),
                        PreferenceKey.ACCEPT_TELEPORT_REQUESTS);
            }
            // Unknown preferences refuse even forced teleports.
            if (acceptance == PreferenceSessions.Acceptance.UNAVAILABLE) {
                // Unknown acceptance refuses even forced moves.
                refusal = Messages.PREFERENCES_UNAVAILABLE;
            } else if (acceptance == PreferenceSessions.Acceptance.REFUSES
                    && (!force
                    || !bypassToggle && !actor.hasPermission("allium.teleport.bypass.toggle"))) {
                // A recipient who refuses requests is passed only by a forced move with the toggle
                // override or the allium.teleport.bypass.toggle permission.
                refusal = Messages.TELEPORT_REFUSED;
            }
            // An ignore blocks teleports unless forced with allium.teleport.bypass.ignore;
            // without the messaging module the ignore state is unknown.
            if (refusal == null && messaging() == null) {
                // Without the messaging module the ignore state is unknown, which refuses.
                refusal = Messages.PREFERENCES_UNAVAILABLE;
            }
            if (refusal == null) {
                // UNKNOWN refuses; YES refuses unless the move is forced by an actor with
                // allium.teleport.bypass.ignore.
                final MessagePolicy.Ignore ignoring = messaging().ignores()
                        .ignores(recipient.getUniqueId(), requester.getUniqueId());
                if (ignoring == MessagePolicy.Ignore.UNKNOWN) {
                    refusal = Messages.PREFERENCES_UNAVAILABLE;
                } else if (ignoring == MessagePolicy.Ignore.YES
                        && (!force || !actor.hasPermission("allium.teleport.bypass.ignore"))) {
                    refusal = Messages.TELEPORT_REFUSED;
                }
            }
        }
        if (refusal != null && notify) {
            send(actor, refusal, "{player}", recipient.getName());
        }
        return refusal == null;
    }

    /**
     * Ready means online as the same object, session loaded, no pending history and loaded
     * preferences; any gap sends the loading message to the player checked, not to whoever issued
     * the command.
     */
    private boolean available(final Player player) {
        final Session session = sessions.get(player.getUniqueId());
        final PreferencesModule prefs = preferences();
        if (!samePlayer(player) || session == null || !session.loaded
                || pendingWrites.containsKey(player.getUniqueId())
                || prefs == null || prefs.effective(player.getUniqueId()).isEmpty()) {
            send(player, Messages.TELEPORT_LOADING);
            return false;
        }
        return true;
    }

    /**
     * Outcome handlers are optional; their exceptions are logged so the caller, such as the timer
     * loop or disable, keeps going.
     */
    private void finish(
            final Operation operation,
            final boolean arrived
    ) {
        if (operation.outcome() == null) {
            return;
        }
        try {
            operation.outcome().accept(arrived);
        } catch (final RuntimeException exception) {
            plugin.logger().warning("Teleport outcome handler failed for "
                    + operation.command() + ": " + exception.getMessage());
        }
    }

    /**
     * Two-argument remove makes this a no-op when the operation was already replaced or ended, so
     * each operation reports and messages once.
     */
    private void interrupt(
            final Operation operation,
            final String reason
    ) {
        if (operations.remove(operation.session().player.getUniqueId(), operation)) {
            // Also drops whatever lookup the mover has, which ends a /tpoffline in warmup.
            offlineLookups.remove(operation.session().player.getUniqueId());
            finish(operation, false);
            if (operation.lastWarmupSecond()[0] > 0L && samePlayer(operation.session().player)) {
                plugin.getMessageManager().clearActionBarIfPresent(
                        operation.session().player, Messages.TELEPORT_WARMUP);
            }
            // The reason goes to the mover only.
            send(operation.session().player, Messages.TELEPORT_INTERRUPTED,
                    "{reason}", reason);
        }
    }

    private void saveHistory(
            final Session session,
            final SavedLocation origin,
            final String command,
            final long until,
            final int attempt,
            final Runnable success
    ) {
        // Cooldowns of a write still pending are merged in, so the newest write carries all of them.
        session.historyRevision += 1L;
        // Example: a pending write with {tpa: 100} and a session holding {tpa: 200, home: 300}
        // produce {tpa: 200, home: 300}; keys found only in the pending write are kept.
        final Map<String, Long> cooldowns = new HashMap<>();
        final HistoryWrite previous = pendingWrites.get(session.player.getUniqueId());
        if (previous != null) {
            cooldowns.putAll(previous.cooldowns());
        }
        cooldowns.putAll(session.cooldowns);
        final HistoryWrite write = new HistoryWrite(
                session.player.getUniqueId(),
                session,
                origin,
                command,
                until,
                Map.copyOf(cooldowns),
                success);
        // Replaces any earlier write for this owner; queueHistory's removal after saving only
        // succeeds for the entry that is still current.
        pendingWrites.put(write.owner(), write);
        queueHistory(write);
    }

    /**
     * Submits at most one task per write; the task tries four times, pausing 250, 500 and 750 ms
     * between tries.
     */
    private void queueHistory(final HistoryWrite write) {
        if (!queuedWrites.add(write)) {
            return;
        }
        try {
            io.execute(() -> {
                try {
                    for (int attempt = 0; attempt < 4; ++attempt) {
                        try {
                            checkWrite();
                            repository.saveHistory(
                                    write.owner(), write.origin(), write.cooldowns());
                            // Removes only if this write is still the owner's newest, leaving a
                            // newer one pending.
                            pendingWrites.remove(write.owner(), write);
                            onServer(() -> {
                                // success runs only while the owner's Session is current; a quit
                                // in between skips it.
                                if (same(write.session())) {
                                    write.success().run();
                                }
                            });
                            return;
                        } catch (final SQLException | RuntimeException exception) {
                            // After the fourth failure the write stays in pendingWrites, so the
                            // player stays not ready until joined or disable queues it again.
                            if (attempt == 3) {
                                plugin.logger().severe("Teleport history remains unsaved for "
                                        + write.owner() + ": " + exception.getMessage());
                                onServer(() ->
                                        send(write.session().player, Messages.TELEPORT_STORAGE_FAILED));
                                return;
                            }
                            plugin.logger().warning("Retrying teleport history "
                                    + write.owner() + ": " + exception.getMessage());
                            try {
                                Thread.sleep(250L * (attempt + 1));
                            } catch (final InterruptedException interrupted) {
                                // An interrupted sleep stops retrying and keeps the write pending,
                                // restoring the interrupt flag for the executor.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                } finally {
                    queuedWrites.remove(write);
                }
            });
        } catch (final RejectedExecutionException exception) {
            // The write stays pending and is queued again when the player next joins.
            queuedWrites.remove(write);
            // Rejection leaves the write pending and tells the player storage failed.
            plugin.logger().severe("Teleport history queue unavailable for "
                    + write.owner() + "; retained for retry");
            onServer(() -> send(write.session().player, Messages.TELEPORT_STORAGE_FAILED));
        }
    }

    private void joined(final Player player) {
        // A lookup left from this UUID's earlier session is dropped, and lookups aimed at this
        // player are invalidated because the player is now online.
        offlineLookups.remove(player.getUniqueId());
        for (final OfflineLookup query : offlineLookups.values()) {
            if (player.getUniqueId().equals(query.target)) {
                query.valid = false;
            }
        }
        // The new Session replaces any old one, so callbacks holding the old Session fail same().
        final Session session = new Session(player);
        sessions.put(player.getUniqueId(), session);
        final HistoryWrite pending = pendingWrites.get(player.getUniqueId());
        // A write left from an earlier session is queued again before loading, because load waits
        // on it.
        if (pending != null) {
            queueHistory(pending);
        }
        load(session, 0);
    }

    private void load(final Session session, final int attempt) {
        if (!same(session)) {
            return;
        }
        // While a write is pending and queued, load tries again after a delay of 250; once it is
        // pending but no longer queued, as after its last failed attempt, load returns without
        // scheduling anything.
        final HistoryWrite pending = pendingWrites.get(session.player.getUniqueId());
        if (pending != null) {
            // Loading waits while a queued history write is still running.
            if (queuedWrites.contains(pending)) {
                plugin.getScheduler().runOnServerLater(
                        () -> load(session, attempt), 250L);
            }
            return;
        }
        // The revision is captured so a history write made while the io load runs forces a fresh
        // load instead of letting older stored cooldowns land.
        final long revision = session.historyRevision;
        submit(() -> {
            try {
                if (FaultInjection.trip("teleport.load-fail")) {
                    throw new SQLException("injected teleport load failure");
                }
                final Optional<SavedLocation> back =
                        repository.load(session.player.getUniqueId(), "back");
                final Map<String, Long> cooldowns =
                        repository.loadCooldowns(session.player.getUniqueId());
                onServer(() -> {
                    if (same(session)) {
                        if (session.historyRevision != revision) {
                            load(session, attempt);
                            return;
                        }
                        // Loaded cooldowns are merged into the session, replacing same-named
                        // entries, and loaded is set last.
                        session.back = back.orElse(null);
                        session.cooldowns.putAll(cooldowns);
                        session.loaded = true;
                    }
                });
            } catch (final SQLException | RuntimeException exception) {
                // Thrown errors and rejected submissions both go to retryLoad with the same
                // attempt number.
                onServer(() -> retryLoad(session, attempt));
            }
        }, () -> retryLoad(session, attempt));
    }

    /**
     * Delays grow with the attempt: 250, 500 and 750 before attempts 1, 2 and 3; after attempt 3
     * fails the session stays unloaded, so available keeps answering loading until the player
     * rejoins.
     */
    private void retryLoad(final Session session, final int attempt) {
        if (closed || !same(session)) {
            return;
        }
        if (attempt < 3) {
            plugin.getScheduler().runOnServerLater(() ->
                            load(session, attempt + 1), 250L * (attempt + 1)
            );
        } else {
            plugin.logger().warning("Teleport data unavailable for "
                    + session.player.getUniqueId() + " after bounded retries");
        }
    }

    /**
     * Reads the global spawn and all group spawns in one task and swaps them in together on the
     * server, setting spawnReady only on success.
     */
    private void loadSpawn(final int attempt) {
        if (closed) {
            return;
        }
        submit(() -> {
            try {
                final Optional<SavedLocation> point = repository.load(SERVER, "spawn");
                final Map<String, SavedLocation> groups = repository.loadGroupSpawns();
                onServer(() -> {
                    spawn = point.orElse(null);
                    groupSpawns.clear();
                    groupSpawns.putAll(groups);
                    spawnReady = true;
                });
            } catch (final SQLException | RuntimeException exception) {
                onServer(() -> retrySpawn(attempt));
            }
        }, () -> retrySpawn(attempt));
    }

    /**
     * Same bounded schedule as retryLoad; after the last failure spawnReady stays false and /spawn
     * keeps answering loading.
     */
    private void retrySpawn(final int attempt) {
        if (closed) {
            return;
        }
        if (attempt < 3) {
            plugin.getScheduler().runOnServerLater(
                    () -> loadSpawn(attempt + 1), 250L * (attempt + 1));
        } else {
            plugin.logger().warning("Teleport spawn unavailable after bounded retries");
        }
    }

    /**
     * rejected runs on the calling thread when io refuses the task, as a ThreadPoolExecutor does
     * after shutdown or when saturated.
     */
    private void submit(
            final Runnable work,
            final Runnable rejected
    ) {
        try {
            io.execute(work);
        } catch (final RejectedExecutionException exception) {
            rejected.run();
        }
    }

    /**
     * Throws an SQLException when FaultInjection trips the write key, so callers take their normal
     * failure path.
     */
    private void checkWrite() throws SQLException {
        if (FaultInjection.trip(FAULT_WRITE_FAIL)) {
            throw new SQLException("injected teleport write failure");
        }
    }

    /**
     * closed is checked when scheduling and again when the task runs, so work scheduled just
     * before disable does nothing afterwards.
     */
    private void onServer(final Runnable task) {
        if (!closed) {
            plugin.getScheduler().runOnServer(() -> {
                if (!closed) {
                    task.run();
                }
            });
        }
    }

    /**
     * Current means the map still holds this exact Session and its Player object is still the live
     * one.
     */
    private boolean same(final Session expected) {
        return sessions.get(expected.player.getUniqueId()) == expected && samePlayer(expected.player);
    }

    /**
     * A Player object from before a relog is either offline or differs from the server's current
     * object for that UUID, so stale references fail.
     */
    private boolean samePlayer(final Player expected) {
        return expected != null && expected.isOnline()
                && plugin.getServer().getPlayer(expected.getUniqueId()) == expected;
    }

    /**
     * Uses the messaging module's visibility rules when it is enabled; otherwise canSee and the
     * "vanished" metadata, which allium.vanish.see ignores.
     */
    private boolean visible(final CommandSender viewer, final Player target) {
        // A null target is never visible.
        if (target == null) {
            return false;
        }
        final MessagingModule messaging = messaging();
        // The messaging module's rule decides whenever that module is enabled.
        if (messaging != null) {
            return messaging.messaging().visibleTo(viewer, target);
        }
        // Without it, a player viewer needs canSee, and a target with any true "vanished" metadata
        // value is hidden unless the viewer has allium.vanish.see; non-player viewers see
        // everyone.
        if (viewer instanceof Player player) {
            if (!player.canSee(target)) {
                return false;
            }
            return player.hasPermission("allium.vanish.see")
                    || target.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean);
        }
        return true;
    }

    /**
     * Null unless the module is registered, of the expected type and enabled; messaging() follows
     * the same rule.
     */
    private @Nullable PreferencesModule preferences() {
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences
                && preferences.isEnabled() ? preferences : null;
    }

    private @Nullable MessagingModule messaging() {
        return plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging
                && messaging.isEnabled() ? messaging : null;
    }

    /**
     * An exact name match is final: if the viewer cannot see that player, null is returned without
     * trying prefixes. Otherwise the name is a case-insensitive prefix that must match exactly one
     * visible player, so "al" matching both Alex and Alice returns null.
     */
    public Player find(final CommandSender viewer, final String name) {
        final Player exact = plugin.getServer().getPlayerExact(name);
        if (exact != null) {
            return visible(viewer, exact) ? exact : null;
        }
        Player found = null;
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT)
                    .startsWith(name.toLowerCase(Locale.ROOT))
                    && visible(viewer, player)) {
                if (found != null) {
                    return null;
                }
                found = player;
            }
        }
        return found;
    }

    /**
     * Needs a location with a world; both the world's UID and name are stored.
     */
    private SavedLocation saved(final Location point) {
        return new SavedLocation(point.getWorld().getUID(), point.getWorld().getName(),
                point.getX(), point.getY(), point.getZ(), point.getYaw(), point.getPitch());
    }

    /**
     * Resolves by world UID only, returning null when that world is not loaded.
     */
    private Location location(final SavedLocation point) {
        final World world = plugin.getServer().getWorld(point.worldId());
        return world == null ? null : new Location(world, point.x(), point.y(), point.z(), point.yaw(), point.pitch());
    }

    /**
     * Offline players are skipped.
     */
    private void tell(final UUID player, final Messages message) {
        final Player online = plugin.getServer().getPlayer(player);
        if (online != null) {
            send(online, message);
        }
    }

    /**
     * Players get messages only while online as the same object; non-player senders always do.
     */
    private void send(final CommandSender player, final Messages message, final String... replacements) {
        if (!(player instanceof Player target) || samePlayer(target)) {
            plugin.getMessageManager().send(player, message, replacements);
        }
    }

    /**
     * MONITOR priority; the session is built after other listeners have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void join(final PlayerJoinEvent event) {
        joined(event.getPlayer());
    }

    /**
     * The logout point is queued first, while the Player still reports its location. Then the
     * player's lookup and confirmation go, every operation the player issues, moves, anchors or
     * took part in as requester or recipient is interrupted, and all the player's requests are
     * cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        saveLogout(player);
        offlineLookups.remove(player.getUniqueId());
        selectorConfirmations.remove(player.getUniqueId());
        for (final Operation operation : List.copyOf(operations.values())) {
            if (operation.actor() == player
                    || operation.session().player == player
                    || operation.anchor() == player
                    || operation.request() != null
                    && (operation.request().requester().equals(player.getUniqueId())
                    || operation.request().recipient().equals(player.getUniqueId()))) {
                interrupt(operation, "player went offline");
            }
        }
        requests.cancelPlayer(player.getUniqueId());
        final Session session = sessions.get(player.getUniqueId());
        // The session is removed only if it belongs to this Player object, so a newer session for
        // the same UUID survives.
        if (session != null && session.player == player) {
            sessions.remove(player.getUniqueId());
        }
    }

    /**
     * Only warming movers without the timer.move permission are checked, and cancelled moves are
     * ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(final PlayerMoveEvent event) {
        final Operation operation = operations.get(event.getPlayer().getUniqueId());
        if (operation == null || operation.mayMove()) {
            return;
        }
        final Location destination = event.getTo();
        // Squared distances are compared: with a tolerance of 0.5, moving 0.4 blocks gives 0.16,
        // within 0.25, and is allowed; a world change always interrupts.
        if (destination == null || operation.origin().getWorld() == destination.getWorld()
                && operation.origin().distanceSquared(destination)
                <= operation.rules().movementTolerance() * operation.rules().movementTolerance()) {
            return;
        }
        interrupt(operation, "movement");
    }

    /**
     * Only damage still above zero after reductions interrupts a warmup.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damage(final EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || event.getFinalDamage() <= 0.0D) {
            return;
        }
        final Operation operation = operations.get(player.getUniqueId());
        if (operation != null) {
            interrupt(operation, "damage");
        }
    }

    /**
     * LOW priority runs before NORMAL and MONITOR listeners, including this class's own; only
     * cross-world teleports are checked, and same-world moves always pass.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void guardWorldAccess(final PlayerTeleportEvent event) {
        final Location destination = event.getTo();
        final Location origin = event.getFrom();
        if (destination == null || destination.getWorld() == null
                || origin != null && destination.getWorld().equals(origin.getWorld())) {
            return;
        }
        if (!canEnterWorld(event.getPlayer(), destination.getWorld())) {
            // externalTeleport ignores cancelled events, so a foreign teleport denied here leaves
            // any warmup running.
            event.setCancelled(true);
            send(event.getPlayer(), Messages.WORLD_ACCESS_DENIED,
                    "{world}", destination.getWorld().getName());
        }
    }

    /**
     * Gives worlds loaded after enable their entry node.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void worldLoaded(final WorldLoadEvent event) {
        registerWorldPermission(event.getWorld());
    }

    /**
     * Any uncancelled teleport of a warming mover that did not come from this service's own commit
     * interrupts the warmup, including gateway and pearl teleports adjusted above.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void externalTeleport(final PlayerTeleportEvent event) {
        if (committing.contains(event.getPlayer().getUniqueId())) {
            return;
        }
        final Operation operation = operations.get(event.getPlayer().getUniqueId());
        if (operation != null) {
            interrupt(operation, "another teleport");
        }
    }

    /**
     * The warmup is interrupted first; a death /back point is then recorded when deathBack is on
     * or the player has allium.back.ondeath.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void death(final PlayerDeathEvent event) {
        final Player player = event.getEntity();
        final Operation operation = operations.get(player.getUniqueId());
        if (operation != null) {
            interrupt(operation, "death");
        }
        final boolean hasDeathPerm = player.hasPermission(PERMISSION_BACK_ON_DEATH);
        if (!settings.deathBack() && !hasDeathPerm) return;
        final Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.back = saved(player.getLocation());
            session.backIsDeath = true;
            // Saved as history under the "death" command name with no new cooldown.
            saveHistory(session, session.back, "death", 0L, 0, () -> { });
            // The notice needs both the death permission and allium.back.
            if (hasDeathPerm && player.hasPermission("allium.back")) {
                send(player, Messages.TELEPORT_BACK_ON_DEATH);
            }
        }
    }

    /**
     * lastWarmupSecond holds 0 for instant teleports and the last second shown otherwise;
     * backDeath records at start whether /back leaves from a death point, because complete clears
     * the session flag before the message is built.
     */
    private record Operation(
            Session session,
            CommandSender actor,
            String command,
            Supplier<Location> destination,
            @Nullable Player anchor,
            @Nullable RequestTracker.Request request,
            boolean force,
            Location origin,
            long due,
            TeleportSettings rules,
            BooleanSupplier policy,
            boolean mayMove,
            long[] lastWarmupSecond,
            @Nullable Consumer<Boolean> outcome,
            boolean backDeath
    ) {
    }

    /**
     * One per online Player object, created by joined and removed on quit.
     */
    private static final class Session {
        final Player player;
        SavedLocation back;
        // true while the back point is a death location; cleared by the next completed teleport
        boolean backIsDeath;
        /**
         * Command name to absolute epoch-millisecond end; entries are never removed, and expired
         * ones simply compare as past.
         */
        final Map<String, Long> cooldowns = new HashMap<>();
        /**
         * Set by load on success; available refuses the player until then.
         */
        boolean loaded;
        // bumped on every history write so a load started earlier is retried
        long historyRevision;

        Session(final Player player) {
            this.player = player;
        }
    }
}
