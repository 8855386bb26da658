/*
 * Loads each player's preferences into sessions that follow connection generations from pre-login
 * to quit. Enable clamps the preferences config, migrates the repository, builds a PreferenceStore
 * with fault-injection hooks and a PreferenceSessions with a retry policy, then begins sessions
 * for players already online. Pre-login begins a session, records its generation and start time in
 * loginGenerations, and may wait briefly for the load. Join moves that generation into
 * connectionGenerations keyed by the Player object, and quit ends it. A sweeper ends pre-logins
 * older than 60 s whose player never came online, and disable closes the store with a timeout and
 * logs writes that were lost or left unfinished.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.message.SoundSettings;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceDefaults;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceRepository;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.preference.PreferenceStore;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Owns the preference repository and store, and preloads a player's preferences during pre-login.
 */
public final class PreferencesModule extends AbstractModule implements Listener {
    /** How long the injected slow-load fault sleeps. */
    public static final long SLOW_LOAD_FAULT_MILLIS = 6000L;

    private PreferenceRepository repository;
    private PreferenceStore store;
    private PreferenceSessions sessions;
    /**
     * volatile because reloadDefaults swaps it while sessions read it through the supplier built
     * in onEnable.
     */
    private volatile PreferenceDefaults defaults;
    /**
     * Clamped to 0..10000 ms; 0 turns off the pre-login wait.
     */
    private long preloadWaitMillis;
    private long shutdownTimeoutMillis;
    /** Generations begun at pre-login that have not reached the join handler yet. */
    private final Map<UUID, long[]> loginGenerations = new ConcurrentHashMap<>();
    /**
     * Handle for the abandoned-login sweep; cancelled in onDisable.
     */
    private TaskHandle sweeper;
    /**
     * Connection generations keyed by the live player object. A reconnect reuses the UUID but
     * presents a different object, so the old connection's quit cannot retire the new session.
     */
    private final Map<Player, Long> connectionGenerations =
            Collections.synchronizedMap(new WeakHashMap<>());

    public PreferencesModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "preferences";
    }

    @Override
    public void onEnable() {
        // The section may be null, and then every setting below takes its default.
        ConfigurationSection config = plugin.getConfig().getConfigurationSection("preferences");
        this.defaults = readDefaults(config);
        // Out-of-range values are clamped: 15000 becomes 10000 and -5 becomes 0.
        this.preloadWaitMillis = config == null ? 2000
                : Math.max(0, Math.min(10000, config.getLong("preload-wait-millis", 2000)));
        // Raised to at least 16 with no upper bound, so 4 becomes 16.
        var queueCapacity = config == null
                ? 512
                : Math.max(16, config.getInt("storage.queue-capacity", 512));
        // Clamped to 0..120000 ms.
        this.shutdownTimeoutMillis = config == null
                ? 10000
                : Math.max(0, Math.min(120000, config.getLong("storage.shutdown-timeout-millis", 10000)));
        var retry = readRetry(config);

        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        var requestedLanes = config == null
                ? 4
                : Math.max(1, config.getInt("storage.mysql-lanes", 4));
        // SQLite always gets one lane, whatever the config asks; a requested 8 on SQLite still
        // gives 1.
        var lanes = dialect == SqlDialect.SQLITE ? 1 : requestedLanes;
        this.repository = new PreferenceRepository(
                plugin.getDatabaseManager().connectionSource(), dialect, System::currentTimeMillis);

        int version;
        // migrate returns the schema version, which is only used in the startup log.
        try { version = repository.migrate(); }
        catch (SQLException e) {
            throw new IllegalStateException("preferences storage is unavailable: " + e.getMessage(), e);
        }

        this.store = new PreferenceStore(repository, lanes, queueCapacity,
                uuid -> {
                    // Fault-injection hook, run on every load attempt.
                    if (FaultInjection.trip("preferences.load-fail")) {
                        throw new IllegalStateException("fault injection: preference load failed");
                    }
                    if (FaultInjection.trip("preferences.load-slow")) {
                        // A 6000 ms sleep is longer than the default 2000 ms pre-login wait, so
                        // with default settings pre-login gives up and the snapshot arrives after
                        // join.
                        try { Thread.sleep(SLOW_LOAD_FAULT_MILLIS); }
                        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                    }
                },
                plugin.getScheduler()::boundedPool);
        // Defaults are passed as a supplier, so reloadDefaults takes effect without rebuilding
        // sessions; delayed retries are scheduled as async tasks.
        this.sessions = new PreferenceSessions(store, () -> defaults, plugin.logger()::warning,
                retry, (task, delayMillis) -> plugin.getScheduler().runAsyncLater(task, delayMillis));

        // Players already online have no pre-login or join coming, so a session is begun for each
        // one here and their later quit can end it.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        for (Player online : Bukkit.getOnlinePlayers()) {
            connectionGenerations.put(online, sessions.begin(online.getUniqueId()));
        }
        // Both timing arguments are 30000 ms; the task returns true each time.
        this.sweeper = plugin.getScheduler().repeatOnServer(() -> {
            sweepAbandonedLogins();
            return true;
        }, 30000L, 30000L);
        plugin.logger().info("Preferences enabled: " + dialect + " schema v" + version + ", "
                + lanes + " storage lane(s), defaults " + defaults
                + ", pre-login wait " + preloadWaitMillis + " ms, load retries "
                + retry.retries() + ", shutdown timeout " + shutdownTimeoutMillis + " ms.");
    }

    /** Re-reads only the defaults subsection. */
    public PreferenceDefaults reloadDefaults() {
        // Only the defaults are re-read; lanes, waits, retries and the timeout keep their
        // enable-time values.
        this.defaults = readDefaults(plugin.getConfig().getConfigurationSection("preferences"));
        return defaults;
    }

    /** Reads the load retry policy, clamping out-of-range values. */
    private PreferenceSessions.RetryPolicy readRetry(ConfigurationSection config) {
        ConfigurationSection r = config == null ? null : config.getConfigurationSection("load-retry");
        // retries 0..10 (default 4); first delay 50..60000 ms (default 1000); the max delay is at
        // least the first delay and at most 300000 ms, so first 2000 with max 500 yields max 2000.
        int retries = r == null ? 4 : Math.max(0, Math.min(10, r.getInt("retries", 4)));
        long first = r == null ? 1000 : Math.max(50, Math.min(60_000, r.getLong("first-delay-millis", 1000)));
        long max = r == null ? 15_000 : Math.max(first, Math.min(5 * 60_000, r.getLong("max-delay-millis", 15_000)));
        return new PreferenceSessions.RetryPolicy(retries, first, max);
    }

    private PreferenceDefaults readDefaults(ConfigurationSection config) {
        // Each accept flag is true when the section or its key is missing.
        ConfigurationSection d = config == null ? null : config.getConfigurationSection("defaults");
        // The volume comes from the sound settings of the whole config, not from the preferences
        // section.
        double volume = SoundSettings
                .read(plugin.getConfig(), plugin.logger()::warning)
                .messageFallbackVolume();
        return new PreferenceDefaults(
                d == null || d.getBoolean("accept-messages", true),
                d == null || d.getBoolean("accept-payments", true),
                d == null || d.getBoolean("accept-teleport-requests", true),
                volume);
    }

    /**
     * MONITOR sees the final login result, and only ALLOWED logins begin a session. The event is
     * asynchronous, so the wait below blocks just this login's thread.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        UUID uuid = event.getUniqueId();
        // The array holds the session generation and the System.nanoTime() at which it was
        // recorded; the sweeper reads the second value.
        loginGenerations.put(uuid, new long[] {sessions.begin(uuid), System.nanoTime()});
        if (preloadWaitMillis <= 0) return;
        try {
            // Blocks for at most preloadWaitMillis; timeouts and load failures are both ignored so
            // the login goes ahead.
            sessions.whenReady(uuid).get(preloadWaitMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            // The snapshot may arrive after join.
        } catch (Exception ignored) {
            // Admission should not discard the player over a storage failure.
        }
    }

    /**
     * LOWEST runs before the other join handlers, so the connection generation is recorded before
     * they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // With no pre-login record, for example one the sweeper already removed, a fresh session
        // is begun here.
        long[] login = loginGenerations.remove(uuid);
        connectionGenerations.put(
                event.getPlayer(), login == null ? sessions.begin(uuid) : login[0]);
    }

    /** Prune pre-logins that never reached the join handler. */
    private void sweepAbandonedLogins() {
        // A pre-login recorded more than 60 s ago whose player is not online counts as abandoned.
        long cutoff = System.nanoTime() - TimeUnit.SECONDS.toNanos(60);
        loginGenerations.forEach((uuid, login) -> {
            // The two-argument remove succeeds only if the entry is still this same array, so a
            // join or a newer pre-login that replaced it is not ended by mistake.
            if (login[1] < cutoff && Bukkit.getPlayer(uuid) == null
                    && loginGenerations.remove(uuid, login)) {
                // Ends the session with the generation recorded at pre-login.
                sessions.end(uuid, login[0]);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // An untracked player object has no generation, and then nothing is ended.
        Long generation = connectionGenerations.remove(event.getPlayer());
        if (generation != null) {
            sessions.end(event.getPlayer().getUniqueId(), generation);
        }
    }

    @Override
    public void onDisable() {
        // Listeners are removed and the sweep is cancelled first, so no session is begun or ended
        // while the store drains.
        HandlerList.unregisterAll(this);
        if (sweeper != null) sweeper.cancel();
        if (store != null) {
            // The queue size is logged only when something is still pending.
            var queued = store.pending();
            if (queued > 0) {
                plugin.logger().info("Saving preferences: finishing " + queued
                        + " queued storage task(s), waiting up to " + shutdownTimeoutMillis + " ms.");
            }
            // Waits up to shutdownTimeoutMillis; when the report is incomplete, lost and in-flight
            // writes are listed one per line.
            var report = store.close(shutdownTimeoutMillis);
            if (!report.completed()) {
                plugin.logger().warning("Preference storage did not finish within "
                        + shutdownTimeoutMillis + " ms. " + report.lostWrites().size()
                        + " preference write(s) were not saved"
                        + (report.inProgressWrites().isEmpty()
                        ? "."
                        : ", and " + report.inProgressWrites().size()
                        + " may or may not have been saved:"));
                report.lostWrites().forEach(w -> plugin.logger().warning("  not saved: " + w));
                report.inProgressWrites().forEach(w -> plugin.logger().warning(
                        "  in progress, outcome unknown: " + w));
                // Dropped loads are reported only when the store did not finish in time.
                if (report.droppedLoads() > 0) {
                    plugin.logger().info(report.droppedLoads()
                            + " queued preference load(s) were dropped.");
                }
            }
        }
        // The maps are cleared without ending the remaining sessions one by one.
        loginGenerations.clear();
        connectionGenerations.clear();
    }

    /** Whether the player accepts the given preference flag. */
    public PreferenceSessions.Acceptance acceptance(UUID uuid, PreferenceKey flag) {
        // Delegates to sessions, which is null before enable.
        return sessions.acceptance(uuid, flag);
    }

    /** The live display view, or empty before the player's load has completed. */
    public Optional<EffectivePreferences> effective(UUID uuid) {
        // Maps the session view to its effective preferences, so the result stays empty while the
        // load is unfinished.
        return sessions.view(uuid).map(PreferenceSessions.View::effective);
    }

    public PreferenceSessions sessions() { return sessions; }

    public PreferenceRepository repository() { return repository; }

    public PreferenceDefaults defaults() { return defaults; }
}
