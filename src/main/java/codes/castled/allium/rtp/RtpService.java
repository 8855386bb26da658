package codes.castled.allium.rtp;

import codes.castled.allium.PluginStart;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.TeleportService;
import codes.castled.allium.teleport.TeleportSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Chunk;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.jetbrains.annotations.Nullable;

/** Random teleports: the {@code /rtp} and {@code /settpr} commands and the first-join and on-death teleports. */
public final class RtpService implements Listener {

    public static final String PERMISSION = "allium.rtp";
    public static final String PERMISSION_OTHERS = "allium.rtp.others";
    public static final String PERMISSION_SET = "allium.settpr";
    /** {@code allium.rtp.location.<name>} — only checked when per-location permissions are on. */
    public static final String PERMISSION_LOCATION = "allium.rtp.location.";
    public static final String PERMISSION_BIOME = "allium.rtp.biome";
    /** Makes a self-teleport free of charge. */
    public static final String PERMISSION_FREE = "allium.rtp.bypass.cost";

    static final String COMMAND = "rtp";
    /** How long the destination chunk is kept loaded after a successful search. */
    static final long HOLD_MILLIS = 60_000L;

    /** The keys {@code /settpr <location> <key>} accepts. */
    static final List<String> SET_KEYS = List.of("center", "minrange", "maxrange", "shape", "miny", "maxy", "world", "remove");

    private final PluginStart plugin;
    private final Supplier<TeleportService> teleports;
    private final Path file;
    private final DestinationSafety safety = new DestinationSafety();
    private final RtpSearch search;
    private volatile RtpSettings settings;
    /** Players with a request in flight; a second request is refused as busy. */
    private final Set<UUID> searching = new HashSet<>();
    /** Pre-validated spots per location, taken by {@code start} and refilled behind it. */
    private final Map<String, Deque<Location>> cache = new HashMap<>();
    private final Set<String> refilling = new HashSet<>();
    /** Runs the economy reservations off the server thread, in a bounded pool. */
    private final ThreadPoolExecutor io;
    private boolean closed;
    /** Biome keys from the server's registry, read once. */
    private volatile List<String> biomeKeys;

    public RtpService(PluginStart plugin, Supplier<TeleportService> teleports) {
        this.plugin = plugin;
        this.teleports = teleports;
        this.file = plugin.getDataFolder().toPath().resolve("rtp.yml");
        this.search = new RtpSearch(plugin.getScheduler(), safety, plugin::getProtectionService);
        this.io = plugin.getScheduler().boundedPool("Allium-RTP-Payments", 1, 64);
    }

    public void enable() throws IOException, InvalidConfigurationException {
        if (!Files.exists(file)) plugin.saveResource("rtp.yml", false);
        this.settings = RtpSettings.read(read());
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void disable() {
        closed = true;
        TeleportService tp = teleports.get();
        if (tp != null) tp.cooldownProvider(COMMAND, null);
        HandlerList.unregisterAll(this);
        cache.clear();
        searching.clear();
    }

    public boolean reload() {
        try {
            settings = RtpSettings.read(read());
            // The whole cache is dropped, since spots found under the old areas may lie outside
            // the new ones.
            cache.clear();
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException invalid) {
            // An invalid file keeps the previous settings instead of falling back to defaults.
            plugin.logger().warning("Invalid rtp.yml; the previous random teleport settings are kept: "
                    + invalid.getMessage());
            return false;
        }
    }

    public RtpSettings settings() {
        return settings;
    }

    /** Reads {@code rtp.yml}, refusing files over 1 MiB. */
    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // The size is checked before parsing, so an oversized file is refused without being loaded
        // into memory.
        if (Files.size(file) > 1048576L) throw new IOException("rtp.yml exceeds 1 MiB");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        return yaml;
    }

    public void random(CommandSender actor, Player target, @Nullable String requested) {
        random(actor, target, requested, null);
    }

    /**
     * Teleports the target to a random spot in the requested location, charging the configured price
     * when the target moves themself.
     *
     * <p>The {@code actor} is who issued the command, the {@code target} the one moving; the two
     * differ only for an {@code allium.rtp.others} command.</p>
     */
    public void random(CommandSender actor, Player target, @Nullable String requested,
                       @Nullable Set<String> biomes) {
        TeleportService tp = teleports.get();
        if (closed || tp == null) {
            send(actor, Messages.MODULE_DISABLED);
            return;
        }
        boolean self = actor == target;
        if (!actor.hasPermission(self ? PERMISSION : PERMISSION_OTHERS)) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }

        RtpSettings current = settings;
        Optional<RtpSettings.Resolved> resolved = resolve(current, requested, target.getWorld().getName());
        if (resolved.isEmpty()) {
            send(actor, Messages.RTP_UNKNOWN_LOCATION, "{location}",
                    requested == null ? current.defaultLocation() : requested);
            return;
        }
        RtpSettings.Resolved where = resolved.get();
        World world = plugin.getServer().getWorld(where.area().world());
        // A disabled world is not searched. Without an explicitly requested location, the
        // configured redirect is tried instead.
        if (world != null && current.disabled(world.getName())) {
            Optional<RtpSettings.Resolved> redirect = requested == null && current.disabledWorldRedirect() != null
                    ? resolve(current, current.disabledWorldRedirect(), target.getWorld().getName())
                    : Optional.empty();
            World redirected = redirect.map(r -> plugin.getServer().getWorld(r.area().world())).orElse(null);
            // A redirect into a disabled world is refused as well.
            if (redirected == null || current.disabled(redirected.getName())) {
                send(actor, Messages.RTP_DISABLED_WORLD, "{world}", world.getName());
                return;
            }
            where = redirect.get();
            world = redirected;
        }
        if (world == null) {
            send(actor, Messages.RTP_UNKNOWN_LOCATION, "{location}", where.name());
            return;
        }
        if (current.perLocationPermission()
                && !actor.hasPermission(PERMISSION_LOCATION + where.name())) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        // A destination in a world the mover may not enter is refused outright.
        if (!tp.canEnterWorld(target, world)) {
            send(actor, Messages.WORLD_ACCESS_DENIED, "{world}", world.getName());
            return;
        }

        // Cooldown and busy checks come before anything is reserved.
        tp.cooldownProvider(COMMAND, this::cooldownMillis);
        long cooldown = tp.cooldownSeconds(actor, target.getUniqueId(), COMMAND);
        if (cooldown > 0) {
            send(actor, Messages.COOLDOWN_ACTIVE, "{time}", cooldown + "s");
            return;
        }
        UUID id = target.getUniqueId();
        // Set.add returns false when the id is already present, so this both tests and marks busy
        // in one step; every later exit path must remove the id or the player stays busy until
        // disable.
        if (!searching.add(id)) {
            send(actor, Messages.RTP_BUSY);
            return;
        }
        // Only a self-teleport is charged; the bypass permission makes it free.
        Money price = self && !actor.hasPermission(PERMISSION_FREE)
                ? current.costOf(where.area()) : new Money(0L);
        Run run = new Run(actor, target, self, where, world, current, biomes, price);
        // A price of zero or below skips the economy entirely, with no reservation and no workflow
        // id, so start receives null and never settles.
        if (price.minor() <= 0L) {
            start(run, null);
            return;
        }
        if (!PaidWorkflowSupport.ready(plugin)) {
            searching.remove(id);
            send(actor, Messages.RTP_COST_UNAVAILABLE);
            return;
        }
        reserve(run);
    }

    /** Everything one request resolved on the server thread, carried through the asynchronous steps. */
    private record Run(CommandSender actor, Player target, boolean self,
                       RtpSettings.Resolved where, World world, RtpSettings settings,
                       @Nullable Set<String> biomes, Money price) {}

    /**
     * Holds the fee before the search starts: a declined or unavailable hold ends the request
     * having moved nothing and searched nothing; a successful hold is settled after the teleport.
     */
    private void reserve(Run run) {
        // A fresh workflow id per request identifies this hold in every later capture or release.
        UUID workflow = UUID.randomUUID();
        UUID account = run.target().getUniqueId();
        try {
            io.execute(() -> {
                EconomyResult.Mutation result;
                try {
                    result = PaidWorkflowSupport.reservations(plugin).reserve(
                            EconomyReservations.Kind.RTP, workflow, account, run.price(), c -> true);
                } catch (SQLException | RuntimeException failure) {
                    plugin.logger().warning("Random teleport charge for " + run.target().getName()
                            + " failed: " + failure.getMessage());
                    onServer(() -> abandon(run, Messages.ECO_STORAGE));
                    return;
                }
                onServer(() -> {
                    // A committed hold for a player who left, or after shutdown, is released at
                    // once instead of searching; searching is cleared here because start is never
                    // reached.
                    if (result instanceof EconomyResult.Committed) {
                        if (closed || !run.target().isOnline()) {
                            settle(workflow, false, run);
                            searching.remove(account);
                            return;
                        }
                        start(run, workflow);
                    } else if (result instanceof EconomyResult.Rejected refused
                            && ("INSUFFICIENT_FUNDS".equals(refused.reason())
                            || "MISSING_ACCOUNT".equals(refused.reason()))) {
                        searching.remove(account);
                        send(run.actor(), Messages.RTP_INSUFFICIENT_FUNDS,
                                "{price}", format(run.price()));
                    } else if (result instanceof EconomyResult.Unknown unknown) {
                        searching.remove(account);
                        send(run.actor(), Messages.ECO_UNKNOWN,
                                "{operation}", unknown.operationId().toString());
                    } else {
                        // Any other result, including other rejection reasons, ends the request as
                        // a storage error without naming the reason to the player.
                        abandon(run, Messages.ECO_STORAGE);
                    }
                });
            });
        } catch (RejectedExecutionException full) {
            // The payment pool is bounded at 64; when it is full nothing was reserved, so the
            // request simply ends as busy.
            abandon(run, Messages.ECO_BUSY);
        }
    }

    /** Nothing was reserved, so ending the request leaves the account untouched. */
    private void abandon(Run run, Messages reason) {
        searching.remove(run.target().getUniqueId());
        send(run.actor(), reason);
    }

    /**
     * Captures a verified arrival's hold and releases the rest, off the server thread. A hold left
     * in place is logged so an operator can resolve it.
     */
    private void settle(UUID workflow, boolean arrived, Run run) {
        try {
            io.execute(() -> {
                try {
                    EconomyReservations reservations = PaidWorkflowSupport.reservations(plugin);
                    // Capture happens only for a verified arrival; every other outcome releases,
                    // so a failed teleport never keeps the fee.
                    EconomyResult.Mutation result = arrived
                            ? reservations.capture(EconomyReservations.Kind.RTP, workflow, c -> true)
                            : reservations.release(EconomyReservations.Kind.RTP, workflow, c -> true);
                    if (!(result instanceof EconomyResult.Committed)) {
                        plugin.logger().warning("Random teleport hold " + workflow + " for "
                                + run.target().getName() + " was not "
                                + (arrived ? "captured" : "released") + " ("
                                + result.getClass().getSimpleName() + "); it stays held until "
                                + "/eco resolve or the next restart refunds it.");
                    } else if (arrived) {
                        onServer(() -> send(run.target(), Messages.RTP_PAID,
                                "{price}", format(run.price())));
                    }
                } catch (SQLException | RuntimeException failure) {
                    plugin.logger().warning("Random teleport hold " + workflow + " could not be settled: "
                            + failure.getMessage() + "; it stays held until /eco resolve or the next "
                            + "restart refunds it.");
                }
            });
        } catch (RejectedExecutionException full) {
            // When the pool is full the settle task never runs, so the hold stays in place and
            // only a restart clears it.
            plugin.logger().warning("Random teleport hold " + workflow
                    + " could not be queued; the next restart refunds it.");
        }
    }

    private String format(Money price) {
        return EconomyDisplay.read(plugin.getConfig()).format(price);
    }

    /**
     * Searches for a spot, the cache first, and teleports the target; a paid hold is captured or
     * released by the outcome.
     */
    private void start(Run run, @Nullable UUID workflow) {
        TeleportService tp = teleports.get();
        UUID id = run.target().getUniqueId();
        if (closed || tp == null) {
            searching.remove(id);
            // A hold reserved before shutdown or a lost teleport service is released, since no
            // search will run.
            if (workflow != null) settle(workflow, false, run);
            return;
        }
        Player target = run.target();
        CommandSender actor = run.actor();
        RtpSettings current = run.settings();
        send(target, Messages.RTP_SEARCHING, "{world}", run.world().getName());
        if (!run.self()) {
            send(actor, Messages.RTP_SENT_OTHER, "{player}", target.getName(), "{world}", run.world().getName());
        }
        TeleportSettings rules = tp.safetyRulesFor(target, actor);
        // A biome filter cannot be satisfied from the cache (cached spots were searched without it).
        CompletableFuture<Location> fromCache = run.biomes() == null
                ? cached(run.where(), run.world(), target, rules, current)
                : CompletableFuture.completedFuture(null);
        fromCache.thenCompose(spot -> spot != null
                        ? CompletableFuture.<Location>completedFuture(spot)
                        : search.find(run.world(), run.where().area(), current, target, rules,
                        current.findAttempts(), run.biomes()))
                .whenComplete((spot, error) -> onServer(() -> {
                    searching.remove(id);
                    TeleportService now = teleports.get();
                    // The target may have logged off or the service may have gone during the
                    // asynchronous search, so all of these are re-checked on the server thread
                    // before any teleport.
                    if (closed || now == null || !target.isOnline() || error != null || spot == null) {
                        // No teleport happens, so any hold is released.
                        if (workflow != null) settle(workflow, false, run);
                        // The not-found message is sent only for a real search failure, not when
                        // the player left or the plugin closed.
                        if (!closed && target.isOnline() && (error != null || spot == null)) {
                            // The search found nothing: say so instead of failing silently.
                            send(actor, Messages.RTP_NOT_FOUND, "{attempts}",
                                    Integer.toString(current.findAttempts()));
                            if (!run.self()) {
                                send(target, Messages.RTP_NOT_FOUND, "{attempts}",
                                        Integer.toString(current.findAttempts()));
                            }
                        }
                        return;
                    }
                    // The chunk ticket is added before the teleport so the destination stays
                    // loaded while the teleport service moves the player.
                    hold(spot);
                    Consumer<Boolean> outcome = arrived -> {
                        if (workflow != null) settle(workflow, arrived, run);
                    };
                    if (run.self()) now.teleport(target, spot, COMMAND, outcome);
                    else now.forceLocation(actor, target, spot, COMMAND, outcome);
                    // Refill the cache behind the spot just taken.
                    if (run.biomes() == null) refill(run.where(), run.world(), current);
                }));
    }

    private long cooldownMillis(Player player) {
        long seconds = settings.cooldownFor(player::hasPermission);
        // A negative configured value passes through as -1 instead of being multiplied; for
        // example 30 seconds becomes 30000 ms.
        return seconds < 0 ? -1 : seconds * 1000L;
    }

    private Optional<RtpSettings.Resolved> resolve(RtpSettings current, @Nullable String requested, String currentWorld) {
        return current.resolve(requested, currentWorld, name -> plugin.getServer().getWorld(name) != null);
    }

    /** A pre-validated cached spot, or null — re-checked here because it may have sat in the cache for a while. */
    private CompletableFuture<Location> cached(RtpSettings.Resolved where, World world, Player target,
                                               TeleportSettings rules, RtpSettings current) {
        Deque<Location> spots = cache.get(where.name());
        Location spot = spots == null ? null : spots.poll();
        // A spot whose world no longer matches, for example after the location was repointed, is
        // dropped here rather than returned to the queue.
        if (spot == null || spot.getWorld() != world) return CompletableFuture.completedFuture(null);
        CompletableFuture<Location> checked = new CompletableFuture<>();
        AsyncChunks.load(world, spot.getBlockX() >> 4, spot.getBlockZ() >> 4, plugin.getScheduler())
                .whenComplete((chunk, error) -> onServer(() -> checked.complete(
                        error == null && target.isOnline() && safety.safe(spot, rules)
                                && search.claimFree(target, spot, current) ? spot : null)));
        return checked;
    }

    /** Tops the location's cache up to its configured size, one search at a time. */
    private void refill(RtpSettings.Resolved where, World world, RtpSettings current) {
        TeleportService tp = teleports.get();
        // The identity check settings != current stops a refill begun under older settings once a
        // reload or /settpr has swapped them; refilling.add makes a second refill for the same
        // location a no-op while one is still searching.
        if (closed || tp == null || current.cacheSize() == 0 || settings != current
                || !refilling.add(where.name())) {
            return;
        }
        Deque<Location> spots = cache.computeIfAbsent(where.name(), key -> new ArrayDeque<>());
        if (spots.size() >= current.cacheSize()) {
            refilling.remove(where.name());
            return;
        }
        // The cache always filters by the default rules; biome-filtered requests search fresh.
        search.find(world, where.area(), current, null, tp.settings().forMover(false, false),
                        current.findAttempts(), null)
                .whenComplete((spot, error) -> onServer(() -> {
                    refilling.remove(where.name());
                    // The in-flight marker is cleared before this check, so a stale or failed
                    // result ends the chain and leaves the name free for the next request to start
                    // a refill.
                    if (spot == null || closed || settings != current) return;
                    spots.add(spot);
                    // Each found spot triggers the next search, so a cache size of 5 runs five
                    // searches one after another, never in parallel.
                    refill(where, world, current);
                }));
    }

    /** Keeps the destination chunk loaded for {@link #HOLD_MILLIS} with a plugin chunk ticket. */
    private void hold(Location spot) {
        try {
            Chunk chunk = spot.getChunk();
            chunk.addPluginChunkTicket(plugin);
            plugin.getScheduler().runOnServerLater(() -> chunk.removePluginChunkTicket(plugin), HOLD_MILLIS);
        } catch (RuntimeException unsupported) {
            // Holding the chunk is only an optimization; the teleport goes on without it.
        }
    }

    /** Runs the task on the server thread, directly when already there. */
    private void onServer(Runnable task) {
        // Callbacks may complete on either thread; running inline when already on the server
        // thread avoids one tick of delay.
        if (plugin.getScheduler().isServerThread()) task.run();
        else plugin.getScheduler().runOnServer(task);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // hasPlayedBefore is false only on a player's first join, so the teleport fires once per
        // player.
        if (!settings.firstJoin() || event.getPlayer().hasPlayedBefore()) return;
        firstJoin(event.getPlayer(), 0);
    }

    /**
     * Waits until the teleport service is ready for the player, retrying a bounded number of times
     * so a missing service never retries forever.
     */
    private void firstJoin(Player player, int tries) {
        plugin.getScheduler().runOnServerLater(() -> {
            TeleportService tp = teleports.get();
            if (closed || tp == null || !player.isOnline()) return;
            if (!tp.ready(player.getUniqueId())) {
                // The check is retried every second, up to 20 retries, about 21 seconds in all;
                // after that the first-join teleport is dropped.
                if (tries < 20) firstJoin(player, tries + 1);
                return;
            }
            random(plugin.getServer().getConsoleSender(), player, settings.firstJoinLocation());
        }, 1000L);
    }

    /**
     * Auto-teleport after a death respawn: bed and anchor respawns are left alone, and a delayed
     * re-check skips a player who left, died again or was jailed meanwhile.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        RtpSettings current = settings;
        // Only death respawns with no bed or anchor are moved, so a player's chosen spawn point is
        // never overridden.
        if (!current.onDeath() || event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH
                || event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        Player player = event.getPlayer();
        // A jailed player respawning inside the jail must not be flung away.
        if (jailed(player)) return;
        plugin.getScheduler().runOnServerLater(() -> {
            // The quarter-second delay lets the respawn finish first; the player is re-checked
            // because they may have left, died again or been jailed during it.
            if (closed || !player.isOnline() || player.isDead() || jailed(player)) return;
            random(plugin.getServer().getConsoleSender(), player, settings.onDeathLocation());
        }, 250L);
    }

    private boolean jailed(Player player) {
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && moderation.discipline() != null
                && moderation.discipline().jailed(player.getUniqueId());
    }

    /** Shows the chosen location's area, from configuration alone. */
    public void info(CommandSender actor, @Nullable String requested) {
        RtpSettings current = settings;
        String currentWorld = actor instanceof Player self ? self.getWorld().getName()
                : plugin.getServer().getWorlds().get(0).getName();
        Optional<RtpSettings.Resolved> resolved = resolve(current, requested, currentWorld);
        if (resolved.isEmpty()) {
            send(actor, Messages.RTP_UNKNOWN_LOCATION, "{location}",
                    requested == null ? current.defaultLocation() : requested);
            return;
        }
        RtpSettings.Area area = resolved.get().area();
        World world = plugin.getServer().getWorld(area.world());
        Location borderCenter = world == null ? null : world.getWorldBorder().getCenter();
        String center = area.centerX() != null && area.centerZ() != null
                ? (long) Math.floor(area.centerX()) + ", " + (long) Math.floor(area.centerZ())
                : borderCenter == null ? "world border"
                : (long) Math.floor(borderCenter.getX()) + ", " + (long) Math.floor(borderCenter.getZ())
                + " (world border)";
        String max = area.maxRange() != null
                ? number(area.maxRange()) : number(current.defaultMaxRange());
        String height = (area.minY() == null ? "auto" : area.minY().toString())
                + " to " + (area.maxY() == null ? "auto" : area.maxY().toString());
        send(actor, Messages.RTP_INFO,
                "{location}", resolved.get().name(), "{world}", area.world(),
                "{center}", center, "{min}", number(area.minRange()), "{max}", max,
                "{shape}", area.shape().name().toLowerCase(Locale.ROOT), "{height}", height);
    }

    /** Lists the configured locations plus every world that is not disabled. */
    public void list(CommandSender actor) {
        Set<String> names = new TreeSet<>(settings.locations().keySet());
        for (World world : plugin.getServer().getWorlds()) {
            if (!settings.disabled(world.getName())) names.add(world.getName());
        }
        send(actor, Messages.RTP_LOCATIONS, "{locations}", String.join(", ", names));
    }

    /** Every biome key this server's registry can produce, computed once ({@code biome=} values). */
    public List<String> biomeKeys() {
        List<String> known = biomeKeys;
        // The list is built once and published through the volatile field; two threads racing here
        // both build the same list.
        if (known != null) return known;
        Set<String> keys = new TreeSet<>();
        try {
            for (Object biome : Registry.BIOME) {
                // A biome whose key cannot be read is skipped; the rest still complete the list.
                try {
                    if (biome instanceof Keyed keyed) {
                        String key = RtpSettings.biomeKey(keyed.getKey().getKey());
                        // The "custom" key is left out of the suggestion list.
                        if (!key.equals("custom")) keys.add(key);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } catch (LinkageError | RuntimeException noRegistry) {
            // A missing or broken biome registry gives an empty list, which is then cached like
            // any other result.
            keys.clear();
        }
        known = List.copyOf(keys);
        biomeKeys = known;
        return known;
    }

    /** Configured location names plus every loaded world not disabled. */
    public List<String> names() {
        List<String> out = new ArrayList<>(new TreeSet<>(settings.locations().keySet()));
        for (World world : plugin.getServer().getWorlds()) {
            // Worlds come after the sorted location names and are added only if a location with
            // that name is not already listed.
            if (!settings.disabled(world.getName()) && !out.contains(world.getName())) out.add(world.getName());
        }
        return out;
    }

    /**
     * {@code /settpr <location> <key> [value]} — creates or edits a location in {@code rtp.yml}.
     * Each change is validated by the same reader the startup path uses, saved atomically, and
     * takes effect live (the settings reference is swapped and the location's cache dropped).
     */
    public void set(CommandSender actor, String[] args, Consumer<String> usage) {
        if (!actor.hasPermission(PERMISSION_SET)) {
            send(actor, Messages.NO_PERMISSION);
            return;
        }
        if (args.length < 2 || args.length > 3) {
            usage.accept("/settpr");
            return;
        }
        String name = args[0].toLowerCase(Locale.ROOT);
        String key = args[1].toLowerCase(Locale.ROOT);
        String value = args.length == 3 ? args[2] : null;
        if (!RtpSettings.validName(name) || !SET_KEYS.contains(key)) {
            usage.accept("/settpr");
            return;
        }
        boolean needsValue = !key.equals("center") && !key.equals("remove");
        // center and remove take no value and every other key needs one; a mismatch prints usage
        // for that key.
        if (needsValue != (value != null)) {
            usage.accept("/settpr <location> " + key + (needsValue ? " <value>" : ""));
            return;
        }
        if (key.equals("center") && !(actor instanceof Player)) {
            send(actor, Messages.PLAYER_ONLY);
            return;
        }
        String path = "locations." + name;
        try {
            YamlConfiguration yaml = read();
            if (key.equals("remove")) {
                if (!yaml.contains(path)) {
                    send(actor, Messages.RTP_UNKNOWN_LOCATION, "{location}", name);
                    return;
                }
                yaml.set(path, null);
            } else {
                // A save always carries a world: keep the current one, default a new block to the
                // actor's own world, and let `world` (validated in apply) repoint it.
                if (!yaml.contains(path + ".world") && !key.equals("world")) {
                    yaml.set(path + ".world", actor instanceof Player self
                            ? self.getWorld().getName() : name);
                }
                apply(yaml, path, key, value, actor);
            }
            // Validate before touching the disk: an invalid block means nothing changes.
            RtpSettings next = RtpSettings.read(yaml);
            save(yaml);
            settings = next;
            // Only this location's cache is dropped; the settings swap also makes any refill still
            // running for other locations discard its result, because refill compares settings
            // against the instance it started with.
            cache.remove(name);
            plugin.logger().info("Random teleport location " + name + " " + key
                    + (value == null ? "" : " " + value) + " set by " + actor.getName() + ".");
            if (key.equals("remove")) send(actor, Messages.RTP_REMOVED, "{location}", name);
            else send(actor, Messages.RTP_SET, "{location}", name, "{key}", key,
                    "{value}", key.equals("center") ? describeCenter(yaml, path) : value);
        } catch (IllegalArgumentException invalid) {
            send(actor, Messages.RTP_INVALID_VALUE, "{reason}", String.valueOf(invalid.getMessage()));
        } catch (IOException | InvalidConfigurationException failed) {
            send(actor, Messages.RTP_SAVE_FAILED, "{reason}", String.valueOf(failed.getMessage()));
        }
    }

    private void apply(YamlConfiguration yaml, String path, String key, String value, CommandSender actor) {
        switch (key) {
            case "center" -> {
                Location here = ((Player) actor).getLocation();
                yaml.set(path + ".world", here.getWorld().getName());
                // Flooring and adding 0.5 puts the center at the middle of the block; x = -3.2 is
                // stored as -3.5.
                yaml.set(path + ".center.x", Math.floor(here.getX()) + 0.5);
                yaml.set(path + ".center.z", Math.floor(here.getZ()) + 0.5);
            }
            case "minrange" -> yaml.set(path + ".min-range", parseNumber(value, "min-range"));
            case "maxrange" -> yaml.set(path + ".max-range", parseNumber(value, "max-range"));
            case "shape" -> {
                String shape = value.toLowerCase(Locale.ROOT);
                if (!shape.equals("square") && !shape.equals("circle")) {
                    throw new IllegalArgumentException("shape must be square or circle");
                }
                yaml.set(path + ".shape", shape);
            }
            case "miny", "maxy" -> yaml.set(path + (key.equals("miny") ? ".min-y" : ".max-y"),
                    value.equalsIgnoreCase("none") ? null : (int) Math.floor(parseNumber(value, key)));
            case "world" -> {
                World world = plugin.getServer().getWorld(value);
                if (world == null) throw new IllegalArgumentException("no world named " + value);
                yaml.set(path + ".world", world.getName());
            }
            default -> throw new IllegalArgumentException("unknown setting " + key);
        }
    }

    static double parseNumber(String value, String what) {
        try {
            double number = Double.parseDouble(value);
            // Non-finite or out-of-range values are refused rather than clamped.
            if (!Double.isFinite(number) || number < -3.0E7 || number > 3.0E7) {
                throw new NumberFormatException();
            }
            return number;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(what + " must be a number");
        }
    }

    private static String describeCenter(YamlConfiguration yaml, String path) {
        return (long) Math.floor(yaml.getDouble(path + ".center.x")) + ", "
                + (long) Math.floor(yaml.getDouble(path + ".center.z")) + " in " + yaml.getString(path + ".world");
    }

    /**
     * Writes via a temp file and atomic move, after keeping the prior file as
     * {@code rtp.yml.before-edit} — config editing can never leave a half-written settings file.
     */
    private void save(YamlConfiguration yaml) throws IOException {
        // The temp file is created beside rtp.yml so the move stays within one directory, which
        // ATOMIC_MOVE needs; the finally block removes it if writing, copying or moving fails, and
        // does nothing once the move has consumed it.
        Path temp = Files.createTempFile(file.getParent(), ".allium-rtp-", ".tmp");
        try {
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            // The backup is taken only after the new content is fully written, so a failed write
            // leaves both rtp.yml and the old backup as they were.
            Files.copy(file, file.resolveSibling("rtp.yml.before-edit"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static String number(double value) {
        // Whole numbers print without a decimal part, so 5000.0 reads as 5000 and 2.5 stays 2.5.
        return value == Math.floor(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private void send(CommandSender to, Messages message, String... replacements) {
        plugin.getMessageManager().send(to, message, replacements);
    }
}
