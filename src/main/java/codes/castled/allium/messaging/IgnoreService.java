package codes.castled.allium.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.TaskHandle;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps each online player's ignore list in memory, so {@link MessagePolicy.Recipient#ignoresSender}
 * can be answered without a database round-trip.
 *
 * <p>A list is loaded on the pre-login event, or off-thread at join if it is still missing then.
 * A list that is missing when the decision comes is {@link MessagePolicy.Ignore#UNKNOWN}. Entries
 * are discarded on quit and after a failed load; lists loaded at pre-login whose join never came
 * are swept after a while.
 *
 * <p>Changes are applied to the in-memory list at once and saved through the write queue; a
 * change whose save fails or is rejected by the queue is undone.
 */
public final class IgnoreService implements Listener {
    /** Enforced here, not in SQL. */
    public static final int MAX_ENTRIES = 500;
    /** Period of the sweep that drops lists whose join never came. */
    private static final long SWEEP_RATE = 30_000L;
    /** How long a list loaded at pre-login waits for its join before the sweep may drop it. */
    private static final long ORPHAN_AFTER = TimeUnit.SECONDS.toNanos(60L);

    private final PluginStart plugin;
    private final IgnoreRepository repository;
    private final ThreadPoolExecutor writes;
    /**
     * Only lists that loaded are present; a missing key is what makes ignores() answer UNKNOWN.
     */
    private final Map<UUID, Set<UUID>> lists = new ConcurrentHashMap<>();
    // id -> System.nanoTime() of the pre-login that loaded the list; cleared on join.
    private final Map<UUID, Long> pending = new ConcurrentHashMap<>();
    private TaskHandle sweeper;

    public IgnoreService(PluginStart plugin, IgnoreRepository repository, ThreadPoolExecutor writes) {
        this.plugin = plugin;
        this.repository = repository;
        this.writes = writes;
    }

    public IgnoreRepository repository() { return repository; }

    /** Registers the join handlers and loads the lists of anyone already on the server. */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        for (var player : Bukkit.getOnlinePlayers()) {
            var id = player.getUniqueId();
            // Players already online had no pre-login here; load theirs off-thread.
            submit(() -> load(id));
        }

        sweeper = plugin.getScheduler().repeatOnServer(() -> {
            long oldest = System.nanoTime() - ORPHAN_AFTER;
            // pending.remove(id, claim) removes the claim only if it is still the same timestamp,
            // so a pre-login that renewed it in the meantime keeps its list.
            pending.forEach((id, claim) -> {
                // Only drops the list if the player is not online and no newer pre-login renewed it.
                if (claim < oldest && Bukkit.getPlayer(id) == null
                    && pending.remove(id, claim)) lists.remove(id);
            });
            return true;
        }, SWEEP_RATE, SWEEP_RATE);
    }

    private void load(UUID id) {
        try {
            // Wrapped as a synchronized set because the server thread changes it while write-queue
            // tasks and the policy read it.
            lists.put(id, Collections.synchronizedSet(new LinkedHashSet<>(repository.load(id))));
        } catch (SQLException e) {
            // Left unloaded, so the policy answers UNKNOWN for this player.
            lists.remove(id);

            plugin.logger().warning("Could not load the ignore list of " + id + ": " + e.getMessage()
                                    + ". Messages to them are refused until it loads (they rejoin).");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;

        UUID id = event.getUniqueId();

        // Runs on the async pre-login thread, so the database read does not hold up the server
        // thread.
        load(id);
        // Marks the list as awaiting its join, so the sweep can drop it if none follows.
        pending.put(id, System.nanoTime());
    }

    /**
     * LOWEST runs before other join handlers, so the pending claim is cleared and the retry queued
     * as early as possible.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        pending.remove(id);

        // A list already present is kept; reloading it could overwrite changes made since.
        if (lists.containsKey(id)) return;

        // No list from pre-login (failed or skipped): retry off-thread.
        submit(() -> load(id));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        lists.remove(event.getPlayer().getUniqueId());
    }

    // ---- The policy's view, answered from memory ----------------------------------------

    public MessagePolicy.Ignore ignores(UUID owner, UUID other) {
        var set = lists.get(owner);
        return set == null ? MessagePolicy.Ignore.UNKNOWN
                           : set.contains(other) ? MessagePolicy.Ignore.YES : MessagePolicy.Ignore.NO;
    }

    /** Null while unloaded — not the same as empty. */
    public Set<UUID> list(UUID owner) {
        var set = lists.get(owner);
        if (set == null) return null;

        // Copied under the set's own lock, as iterating a synchronized set requires.
        synchronized (set) {
            // A snapshot, so callers can iterate it without holding the lock or seeing later
            // changes.
            return Set.copyOf(set);
        }
    }

    // ---- Changes -------------------------------------------------------------------------

    public enum Change {
        /** Applied: the list changed and a save was queued. */
        DONE,
        /** Already the case: the database was not written. */
        UNCHANGED,
        /** The cap was reached; the player must remove someone first. */
        FULL,
        /** There is no list to change: the player has not finished loading. */
        NOT_LOADED
    }

    @FunctionalInterface
    private interface Write { boolean run() throws SQLException; }

    public Change add(UUID owner, UUID ignored, Consumer<Boolean> saved) {
        var set = lists.get(owner);
        if (set == null) return Change.NOT_LOADED;
        // Checked before the add, so a list holds at most 500 entries; an already-present id at
        // the cap reports FULL, not UNCHANGED.
        if (set.size() >= MAX_ENTRIES) return Change.FULL;
        if (!set.add(ignored)) return Change.UNCHANGED;

        // The set captured here is the one undone, even if the player has since quit and the map
        // entry is gone.
        write(() -> repository.add(owner, ignored), () -> set.remove(ignored), saved);
        return Change.DONE;
    }

    public Change remove(UUID owner, UUID ignored, Consumer<Boolean> saved) {
        var set = lists.get(owner);
        if (set == null) return Change.NOT_LOADED;
        if (!set.remove(ignored)) return Change.UNCHANGED;

        write(() -> repository.remove(owner, ignored), () -> set.add(ignored), saved);
        return Change.DONE;
    }

    /**
     * Saves a local change through the queue. If the save fails or the queue rejects it, the
     * change is undone; either way {@code saved} is told the outcome on the server thread.
     */
    private void write(Write write, Runnable undo, Consumer<Boolean> saved) {
        // Settled exactly once, by the task or by the rejection, so the callback fires once either
        // way.
        var settled = new CompletableFuture<Boolean>();
        if (!submit(() -> {
            try {
                // The returned row-changed flag is ignored: a duplicate insert or missing delete
                // still counts as saved, since memory already matches.
                write.run();

                settled.complete(true);
            } catch (SQLException e) {
                plugin.logger().warning("Could not save an ignore list change: " + e.getMessage());

                settled.complete(false);
            }
        })) {
            // Rejected by the queue: counts as a failed save.
            settled.complete(false);
        }

        // The undo and the callback run on the server thread, the same thread that made the
        // change.
        settled.thenAccept(ok -> plugin.getScheduler().runOnServer(() -> {
            // Undo is the inverse of the change, so a failed add removes the id and a failed
            // remove puts it back.
            if (!ok) undo.run();
            saved.accept(ok);
        }));
    }

    /** False if the queue rejects the task, e.g. after it was shut down. */
    private boolean submit(Runnable task) {
        try {
            writes.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public void disable() {
        // Stop the handlers and the sweep before tearing anything down.
        HandlerList.unregisterAll(this);
        if (sweeper != null) sweeper.cancel();

        // Let queued writes finish for up to 5 s, then drop the rest.
        writes.shutdown();
        try {
            if (!writes.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.logger().warning("Ignore list writes did not finish within 5 s; "
                                        + writes.getQueue().size() + " were dropped.");
                // Tasks still queued are discarded, so their futures never settle and their
                // callbacks never run.
                writes.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Cleared last, after the queue has drained or been stopped.
        lists.clear();
        pending.clear();
    }
}
