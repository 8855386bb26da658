package codes.castled.allium.player;

import codes.castled.allium.PluginStart;
import codes.castled.allium.flight.FlightTimeRepository;
import codes.castled.allium.message.Messages;
import codes.castled.allium.placeholder.PlaceholderFormats;
import codes.castled.allium.scheduler.TaskHandle;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Banked flight time: players without /fly spend stored seconds to fly.
 *
 * <p>The balance lives in {@link FlightTimeRepository}; an online player's balance is cached
 * here and counted down on the server thread once a second while timed flight is on (only while
 * they actually fly when {@code timed-flight.count-only-while-flying} is set). Seconds spent are
 * written back as a negative delta every {@value #FLUSH_MILLIS} ms, at logout and at close, so an
 * admin change made meanwhile is never overwritten. All storage work runs on the given
 * single-thread pool, which keeps the reads and writes of one player in order.
 */
public final class TimedFlight implements Listener, AutoCloseable {

    /** What a /fly toggle did. */
    public enum Toggle {
        ON, OFF, NONE, LOADING
    }

    /** An admin change to a stored balance. */
    public enum Change {
        SET, ADD, TAKE, RESET
    }

    static final long TICK_MILLIS = 1000L;
    static final long FLUSH_MILLIS = 30_000L;

    /** Remaining seconds at which a flying player is warned, unless the config names others. */
    static final List<Integer> DEFAULT_WARNINGS = List.of(300, 60, 30, 10, 5);

    /** How timed flight behaves, read from {@code timed-flight}. */
    record Settings(boolean onlyWhileFlying, Set<Long> warnings) {
        static Settings read(@Nullable ConfigurationSection section) {
            // Without a section the clock counts only in the air and the default warnings apply.
            if (section == null) return new Settings(true, warnings(DEFAULT_WARNINGS));
            List<Integer> listed = section.isList("warnings") ? section.getIntegerList("warnings") : DEFAULT_WARNINGS;
            return new Settings(section.getBoolean("count-only-while-flying", true), warnings(listed));
        }

        private static Set<Long> warnings(List<Integer> seconds) {
            Set<Long> out = new TreeSet<>();
            for (Integer value : seconds) {
                // Null and non-positive entries are dropped and duplicates merge: [30, 0, -5, 30]
                // gives {30}.
                if (value != null && value > 0) out.add(value.longValue());
            }
            return Set.copyOf(out);
        }
    }

    /** An online player's cached balance; touched on the server thread only. */
    private static final class Account {
        long balance;
        /** Seconds spent and not yet written back. */
        long unsaved;
        boolean loaded;
        boolean loading;
        boolean active;
        /** Turn timed flight back on once loaded, as it was on at logout. */
        boolean resume;
    }

    private final PluginStart plugin;
    private final FlightTimeRepository repository;
    private final ThreadPoolExecutor io;
    private final FlightRestoration flights;
    /** Byte 1 on a player who logged out with timed flight on. */
    private final NamespacedKey resumeKey;
    private final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Replaced whole on reload, so a reader always sees one consistent Settings.
     */
    private volatile Settings settings;
    private TaskHandle ticker = TaskHandle.NONE;
    private long sinceFlush;
    /**
     * Volatile because storage jobs on the io thread read it.
     */
    private volatile boolean closed;

    public TimedFlight(PluginStart plugin, FlightTimeRepository repository, ThreadPoolExecutor io,
            FlightRestoration flights) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        this.flights = flights;
        this.resumeKey = new NamespacedKey(plugin, "timed_flight");
        // Read here so settings is never null, even before enable().
        reload();
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Running timed flight is kept through the server's flight resets like /fly.
        flights.keep(player -> active(player.getUniqueId()));
        ticker = plugin.getScheduler().repeatOnServer(() -> {
            tick();
            return true;
        }, TICK_MILLIS, TICK_MILLIS);
        // Players already online (a reload) are loaded as if they had just joined.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            load(player);
        }
    }

    public void reload() {
        settings = Settings.read(plugin.getConfig().getConfigurationSection("timed-flight"));
    }

    /** Writes back what was spent; players flying on timed flight land, and resume at the next start. */
    @Override
    public void close() {
        // A second close does nothing; the io pool is already shut down.
        if (closed) return;
        closed = true;
        ticker.cancel();
        ticker = TaskHandle.NONE;
        HandlerList.unregisterAll(this);
        for (Map.Entry<UUID, Account> entry : List.copyOf(accounts.entrySet())) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            // Leaving first writes the resume flag and takes flight before the spent seconds are
            // queued.
            if (player != null) leave(player, entry.getValue());
            flush(entry.getKey(), entry.getValue());
        }
        accounts.clear();
        // shutdown still runs the writes queued above, for up to 5 s.
        io.shutdown();
        try {
            if (!io.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.logger().warning("Timed flight: flight time writes did not finish in time; some spent seconds are not saved.");
                io.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            io.shutdownNow();
        }
    }

    // ---- queries ----

    /** Whether the clock only runs while the player is in the air. */
    public boolean countsOnlyWhileFlying() {
        return settings.onlyWhileFlying();
    }

    /** The online player's remaining seconds; 0 while loading or offline. */
    public long seconds(UUID player) {
        Account account = accounts.get(player);
        return account == null || !account.loaded ? 0L : account.balance;
    }

    /** Whether timed flight is on for the player. */
    public boolean active(UUID player) {
        Account account = accounts.get(player);
        return account != null && account.active;
    }

    /** Whether the player's clock is ticking now. */
    public boolean running(Player player) {
        Account account = accounts.get(player.getUniqueId());
        return account != null && account.active && account.loaded && counts(player);
    }

    // ---- actions ----

    /** /fly for a player without allium.fly: turns timed flight on or off. */
    public Toggle toggle(Player player) {
        Account account = accounts.get(player.getUniqueId());
        if (account == null || !account.loaded) {
            // A load already in progress is not queued twice.
            if (account == null || !account.loading) load(player);
            return Toggle.LOADING;
        }
        if (account.active) {
            account.active = false;
            land(player);
            return Toggle.OFF;
        }
        // An empty balance cannot start the clock.
        if (account.balance <= 0L) return Toggle.NONE;
        account.active = true;
        // Only allows flight; the player takes off themselves.
        player.setAllowFlight(true);
        return Toggle.ON;
    }

    /**
     * Changes a stored balance, online or not. {@code done} runs on the server thread with the new
     * balance, or empty when storage failed.
     */
    public void change(UUID player, Change change, long seconds, Consumer<OptionalLong> done) {
        Account account = accounts.get(player);
        // Seconds spent and not yet written go with the change, so a relative change lands on the
        // true balance.
        long spent = account == null ? 0L : account.unsaved;
        if (account != null) account.unsaved = 0L;
        Runnable job = () -> {
            long total;
            try {
                total = switch (change) {
                    // SET and RESET replace the balance, so the unsaved seconds are dropped with
                    // the old one.
                    case SET -> repository.set(player, seconds);
                    // With 20 unsaved seconds, ADD 100 writes +80 and TAKE 100 writes -120.
                    case ADD -> repository.add(player, seconds - spent);
                    case TAKE -> repository.add(player, -seconds - spent);
                    case RESET -> repository.set(player, 0L);
                };
            } catch (SQLException | RuntimeException failed) {
                plugin.logger().warning("Timed flight: could not change the flight time of " + player + ": " + failed.getMessage());
                plugin.getScheduler().runOnServer(() -> {
                    // The carried seconds go back to the account only if it is still the player's
                    // current one.
                    giveBack(player, account, spent);
                    done.accept(OptionalLong.empty());
                });
                return;
            }
            plugin.getScheduler().runOnServer(() -> {
                settle(player, total);
                done.accept(OptionalLong.of(total));
            });
        };
        try {
            io.execute(job);
        } catch (RejectedExecutionException full) {
            // Queue refused: the spent seconds are put back at once.
            giveBack(player, account, spent);
            done.accept(OptionalLong.empty());
        }
    }

    // ---- events ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        load(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removed first, so a load still in flight for this account is ignored by loaded().
        Account account = accounts.remove(player.getUniqueId());
        if (account == null) return;
        leave(player, account);
        flush(player.getUniqueId(), account);
    }

    // ---- internals ----

    private void load(Player player) {
        UUID id = player.getUniqueId();
        // An existing account is reused, keeping any unsaved seconds.
        Account account = accounts.computeIfAbsent(id, key -> new Account());
        Byte flag = player.getPersistentDataContainer().get(resumeKey, PersistentDataType.BYTE);
        if (flag != null) {
            // The flag is removed once read, so it resumes flight only at this one load.
            account.resume = flag == (byte) 1;
            player.getPersistentDataContainer().remove(resumeKey);
        }
        account.loading = true;
        try {
            io.execute(() -> {
                try {
                    long stored = repository.seconds(id);
                    // The result is applied on the server thread, where accounts are read and
                    // written.
                    plugin.getScheduler().runOnServer(() -> loaded(id, account, stored));
                } catch (SQLException | RuntimeException failed) {
                    plugin.logger().warning("Timed flight: could not read the flight time of " + id + ": " + failed.getMessage());
                    plugin.getScheduler().runOnServer(() -> account.loading = false);
                }
            });
        } catch (RejectedExecutionException full) {
            account.loading = false;
        }
    }

    private void loaded(UUID id, Account account, long stored) {
        account.loading = false;
        // A stale load, from before a quit and rejoin, is ignored.
        if (accounts.get(id) != account) return;
        // Seconds spent meanwhile still count: stored 300 with 12 unsaved gives 288, never below
        // 0.
        account.balance = Math.max(0L, stored - account.unsaved);
        account.loaded = true;
        Player player = plugin.getServer().getPlayer(id);
        if (player == null || !account.resume) return;
        account.resume = false;
        if (account.balance > 0L) {
            account.active = true;
            player.setAllowFlight(true);
            plugin.getMessageManager().send(player,
                    countsOnlyWhileFlying() ? Messages.TFLY_ON_FLYING : Messages.TFLY_ON,
                    "{time}", PlaceholderFormats.duration(account.balance));
        } else {
            land(player);
        }
    }

    /** Once a second: the running clocks count down, warn and run out. */
    private void tick() {
        for (Map.Entry<UUID, Account> entry : List.copyOf(accounts.entrySet())) {
            Account account = entry.getValue();
            if (!account.active || !account.loaded) continue;
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player == null) continue;
            // The balance drops only while the clock counts, by one second per tick.
            if (counts(player) && account.balance > 0L) {
                account.balance--;
                account.unsaved++;
                // No warning at 0; the last second brings the expired message instead.
                if (account.balance > 0L && settings.warnings().contains(account.balance)) {
                    plugin.getMessageManager().send(player, Messages.TFLY_WARNING,
                            "{time}", PlaceholderFormats.duration(account.balance));
                }
            }
            // Checked outside the count, so an active account already at 0 ends even on the
            // ground.
            if (account.balance <= 0L) {
                account.active = false;
                land(player);
                plugin.getMessageManager().send(player, Messages.TFLY_EXPIRED);
            }
        }
        // Counts milliseconds: 30 ticks of 1000 ms flush every 30 s.
        sinceFlush += TICK_MILLIS;
        if (sinceFlush >= FLUSH_MILLIS) {
            sinceFlush = 0L;
            for (Map.Entry<UUID, Account> entry : accounts.entrySet()) flush(entry.getKey(), entry.getValue());
        }
    }

    /** Flight counts in survival and adventure only, and maybe only in the air. */
    private boolean counts(Player player) {
        return FlightRestoration.survivalLike(player.getGameMode())
                && (!settings.onlyWhileFlying() || player.isFlying());
    }

    /** Timed flight is over for the player: down they come, gently, unless /fly keeps them up. */
    private void land(Player player) {
        // Creative, spectator and a player's own /fly keep their flight.
        if (!FlightRestoration.survivalLike(player.getGameMode()) || flights.ownFlight(player)) return;
        player.setFlying(false);
        player.setAllowFlight(false);
        flights.lost(player);
    }

    /** At logout or close: remembers running timed flight for the next login and takes the flight. */
    private void leave(Player player, Account account) {
        // A resume still pending, from a logout before the load finished, is carried over too.
        if (account.active || account.resume) {
            player.getPersistentDataContainer().set(resumeKey, PersistentDataType.BYTE, (byte) 1);
        }
        if (account.active) {
            account.active = false;
            land(player);
        }
    }

    /** Writes the spent seconds back as a negative delta. */
    private void flush(UUID id, Account account) {
        long spent = account.unsaved;
        if (spent <= 0L) return;
        // Zeroed before queuing so the same seconds are not written twice.
        account.unsaved = 0L;
        try {
            io.execute(() -> {
                try {
                    long total = repository.add(id, -spent);
                    // After close no callback reaches the server thread.
                    if (!closed) plugin.getScheduler().runOnServer(() -> settle(id, total));
                } catch (SQLException | RuntimeException failed) {
                    plugin.logger().warning("Timed flight: could not save " + spent + " spent second(s) of " + id + ": " + failed.getMessage());
                    if (!closed) plugin.getScheduler().runOnServer(() -> giveBack(id, account, spent));
                }
            });
        } catch (RejectedExecutionException full) {
            // Queue refused: the seconds go back to unsaved for the next flush.
            account.unsaved += spent;
        }
    }

    /** The stored balance is the truth; what was spent since it was written still counts. */
    private void settle(UUID id, long total) {
        Account now = accounts.get(id);
        // The store wins: total 500 with 3 unsaved gives 497.
        if (now != null && now.loaded) now.balance = Math.max(0L, total - now.unsaved);
    }

    /** A write failed: the seconds it carried are to be written again with the next one. */
    private void giveBack(UUID id, @Nullable Account account, long spent) {
        // Only the player's current account gets the seconds back; otherwise they are just logged.
        if (account != null && accounts.get(id) == account) {
            account.unsaved += spent;
        } else if (spent > 0L) {
            plugin.logger().warning("Timed flight: " + spent + " spent second(s) of " + id + " were not saved.");
        }
    }
}
