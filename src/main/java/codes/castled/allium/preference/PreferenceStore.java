package codes.castled.allium.preference;

import codes.castled.allium.scheduler.PoolFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The async facade over {@link PreferenceRepository}.
 *
 * <p>Each uuid maps to one lane, a bounded single-worker pool, so work for
 * one uuid runs in submit order and queued work stays visible in the pool's
 * own queue.</p>
 *
 * <p>{@link #close} shuts the lanes down with a deadline. Work still queued
 * when it passes is failed rather than run, and the {@code CloseReport}
 * lists the changes that did not conclude.</p>
 */
public final class PreferenceStore implements AutoCloseable {

    private final PreferenceRepository repository;

    /** The queue or the pool refused the work (full, or shut down). */
    public static final class StoreBusyException extends RuntimeException {
        StoreBusyException(String message) {
            super(message);
        }
    }

    /** Failed rather than run because close arrived first. */
    public static final class DroppedAtShutdownException extends RuntimeException {
        DroppedAtShutdownException() {
            super("not run: preference storage shut down before reaching it");
        }
    }

    /**
     * The shutdown report.
     *
     * @param completed        the lanes ended within the deadline
     * @param lostWrites       {@code uuid + change} of every change still
     *                         queued at shutdown, failed with
     *                         {@link DroppedAtShutdownException}
     * @param inProgressWrites {@code uuid + change} of changes that were
     *                         running and unfinished when close gave up
     * @param droppedLoads     queued loads failed at shutdown
     */
    public record CloseReport(
        boolean completed,
        List<String> lostWrites,
        List<String> inProgressWrites,
        int droppedLoads
    ) {}

    /**
     * One queued unit of work, itself the executor's queue entry so close
     * can inspect what it drops. Marks itself as the lane's running task
     * while it runs.
     */
    private final class Task implements Runnable {
        final Lane lane;
        final UUID uuid;
        final @Nullable PreferenceChange change;
        final Runnable body;
        final CompletableFuture<?> future;

        Task(Lane lane, UUID uuid, @Nullable PreferenceChange change, CompletableFuture<?> future, Runnable body) {
            this.lane = lane;
            this.uuid = uuid;
            this.change = change;
            this.future = future;
            this.body = body;
        }

        @Override
        public void run() {
            // running is volatile so that close, on another thread, can see which change was being
            // worked on when it gave up.
            lane.running = this;
            try {
                body.run();
            } finally {
                lane.running = null;
            }
        }

        /** The uuid followed by the change's description; only for changes. */
        String describe() {
            // Only valid when change is non-null. close calls it only for tasks that carry a
            // change.
            return uuid + " " + change.describe();
        }
    }

    /** One single-worker pool and the task it is currently running. */
    private static final class Lane {
        final ThreadPoolExecutor executor;

        @Nullable volatile Task running;

        Lane(ThreadPoolExecutor executor) {
            this.executor = executor;
        }
    }

    @FunctionalInterface
    private interface Work<T> {
        T run() throws Exception;
    }

    private final List<Lane> lanes = new ArrayList<>();
    private final Consumer<UUID> beforeLoad;

    /**
     * @param repository    the store this facade submits to
     * @param laneCount     the number of lanes (at least one)
     * @param queueCapacity the queue capacity per lane (at least one)
     * @param beforeLoad    hook run on the storage thread before each load
     */
    public PreferenceStore(PreferenceRepository repository, int laneCount, int queueCapacity, Consumer<UUID> beforeLoad) {
        this(repository, laneCount, queueCapacity, beforeLoad, PoolFactory.STANDALONE);
    }

    public PreferenceStore(
        PreferenceRepository repository,
        int laneCount,
        int queueCapacity,
        Consumer<UUID> beforeLoad,
        PoolFactory pools
    ) {
        this.repository = repository;
        this.beforeLoad = beforeLoad;

        // Counts below one are raised to one, so there is always at least one lane and the modulo
        // in submit never divides by zero.
        for (int i = 0; i < Math.max(1, laneCount); i++) {
            lanes.add(new Lane(pools.create(
                "Allium-Preferences-" + i, 1, Math.max(1, queueCapacity))));
        }
    }

    public CompletableFuture<Optional<StoredPreferences>> load(UUID uuid) {
        return submit(uuid, null, () -> {
            beforeLoad.accept(uuid);
            return repository.load(uuid);
        });
    }

    /**
     * Completes with the stored row once the repository has applied the
     * change, or exceptionally if it was refused, failed or dropped at close.
     */
    public CompletableFuture<StoredPreferences> apply(UUID uuid, PreferenceChange change) {
        return submit(uuid, change, () -> repository.apply(uuid, change));
    }

    /** Queued plus running tasks across all lanes. */
    public int pending() {
        return lanes.stream()
            .mapToInt(l -> l.executor.getQueue().size() + l.executor.getActiveCount())
            .sum();
    }

    private <T> CompletableFuture<T> submit(UUID uuid, @Nullable PreferenceChange change, Work<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // floorMod keeps the index non-negative for negative hash codes. A uuid always maps to the
        // same lane, which keeps its work in order.
        Lane lane = lanes.get(Math.floorMod(uuid.hashCode(), lanes.size()));
        try {
            // The Task itself is what gets queued, so shutdownNow later returns Task instances
            // that close can cast and report.
            lane.executor.execute(new Task(lane, uuid, change, future, () -> {
                try {
                    future.complete(work.run());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            }));
        } catch (RejectedExecutionException e) {
            // A rejected task never reaches the queue, so its future has to be failed here or it
            // would never complete.
            future.completeExceptionally(new StoreBusyException(
                lane.executor.isShutdown()
                    ? "preference storage is shut down"
                    : "preference storage queue is full"));
        }
        return future;
    }

    /**
     * Bounded shutdown: the lanes get {@code timeoutMillis} in total to
     * finish. If they do not, running tasks are interrupted, queued tasks
     * are failed with {@link DroppedAtShutdownException}, and the report
     * lists the affected changes.
     */
    public CloseReport close(long timeoutMillis) {
        // All lanes are shut down first so that they drain in parallel against one shared
        // deadline, instead of each getting the full timeout.
        lanes.forEach(l -> l.executor.shutdown());

        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
        boolean done = true;
        for (Lane lane : lanes) {
            try {
                done &= lane.executor.awaitTermination(
                    Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                done = false;
                // If the current thread is interrupted, waiting stops and shutdownNow runs at
                // once. The interrupt flag is restored for the caller.
                break;
            }
        }

        if (done) return new CloseReport(true, List.of(), List.of(), 0);

        List<String> lost = new ArrayList<>();
        List<String> inProgress = new ArrayList<>();
        int droppedLoads = 0;
        for (Lane lane : lanes) {
            Task running = lane.running;
            // A task that finished just as close gave up has a completed future and is not
            // reported as in progress.
            if (running != null && running.change != null && !running.future.isDone()) {
                inProgress.add(running.describe());
            }
            for (Runnable queued : lane.executor.shutdownNow()) {
                Task task = (Task) queued;
                if (task.change != null) lost.add(task.describe());
                else droppedLoads++;

                // Tasks drained by shutdownNow would otherwise never complete their futures.
                // PreferenceSessions treats this exception as a shutdown drop and does not report
                // it.
                task.future.completeExceptionally(new DroppedAtShutdownException());
            }
        }
        return new CloseReport(false, List.copyOf(lost), List.copyOf(inProgress), droppedLoads);
    }

    @Override
    public void close() {
        close(5_000);
    }
}
