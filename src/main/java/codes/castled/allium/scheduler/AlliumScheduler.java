/*
 * Routes work to three places: server-thread tasks go through the supplied ServerThread with
 * millisecond delays rounded up to ticks, delayed async tasks go to one daemon timer thread, and
 * pools come from BoundedPools. Tasks are wrapped so a throw reaches the errors consumer instead
 * of escaping. Server handles are kept in a shared set and pools in a list, and close uses both;
 * once closed, server and async calls return TaskHandle.NONE and boundedPool throws.
 */
package codes.castled.allium.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The scheduler that owns the work Allium creates: server-thread tasks, delayed async
 * tasks and bounded worker pools, so one place can track them and shut them down.
 *
 * <p>A task that throws is reported and skips only itself.
 *
 * <p><b>Backpressure.</b> {@link #boundedPool} caps how much work is queued; when its
 * queue is full the submit is rejected. A failed async submit never falls back to the
 * server thread.
 */
public final class AlliumScheduler implements TaskScheduler {

  private final ServerThread server;
  private final Consumer<String> errors;
  private final ScheduledThreadPoolExecutor timer;
  private final List<Pool> pools = new CopyOnWriteArrayList<>();
  private final Set<TaskHandle> serverTasks = ConcurrentHashMap.newKeySet();
  /**
   * Set first in close and read without locking by every submit, so callers on any thread see
   * shutdown promptly.
   */
  private volatile boolean closed;

  public AlliumScheduler(final ServerThread server, final Consumer<String> errors) {
    this.server = Objects.requireNonNull(server, "server");
    this.errors = Objects.requireNonNull(errors, "errors");
    this.timer =
        new ScheduledThreadPoolExecutor(
            1,
            runnable -> {
              final Thread thread = new Thread(runnable, "Allium-Timer");
              thread.setDaemon(true);
              return thread;
            });
    // Cancelled delayed tasks leave the timer queue at once, and after shutdown any delayed task
    // still waiting is dropped instead of run.
    this.timer.setRemoveOnCancelPolicy(true);
    this.timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
  }

  @Override
  public boolean isServerThread() {
    return server.isServerThread();
  }

  @Override
  public TaskHandle runOnServer(final Runnable task) {
    return onServer(guard("server task", task), 0, 0);
  }

  @Override
  public TaskHandle runOnServerLater(final Runnable task, final long delayMillis) {
    return onServer(guard("delayed server task", task), ticks(delayMillis), 0);
  }

  @Override
  public TaskHandle repeatOnServer(
      final BooleanSupplier step, final long delayMillis, final long periodMillis) {
    Objects.requireNonNull(step, "step");
    if (periodMillis <= 0) {
      throw new IllegalArgumentException("period must be positive");
    }
    // A one-element array lets the body reach the handle that onServer returns only after
    // scheduling; until it is stored, a false result cannot cancel.
    final TaskHandle[] handle = new TaskHandle[1];
    final Runnable body =
        () -> {
          boolean again;
          try {
            again = step.getAsBoolean();
          } catch (final Throwable e) {
            report("repeating server task", e);
            // A throwing step is treated as wanting another run, so only a false return or an
            // explicit cancel stops the repetition.
            again = true;
          }
          if (!again && handle[0] != null) {
            handle[0].cancel();
          }
        };
    // The period stays at one tick or more so onServer takes the repeating path, e.g. 120 ms
    // becomes 3 ticks.
    handle[0] = onServer(body, ticks(delayMillis), Math.max(1, ticks(periodMillis)));
    return handle[0];
  }

  @Override
  public TaskHandle runAsyncLater(final Runnable task, final long delayMillis) {
    if (closed) {
      return TaskHandle.NONE;
    }
    try {
      final ScheduledFuture<?> future =
          timer.schedule(guard("async task", task), Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
      return new TaskHandle() {
        @Override
        public void cancel() {
          future.cancel(false);
        }

        @Override
        public boolean isCancelled() {
          return future.isCancelled();
        }
      };
    } catch (final RejectedExecutionException e) {
      // The timer rejects work once close has shut it down, which can happen after the closed
      // check above passed.
      return TaskHandle.NONE;
    }
  }

  @Override
  public ThreadPoolExecutor boundedPool(
      final String name, final int threads, final int queueCapacity) {
    if (closed) {
      throw new IllegalStateException("the scheduler is closed");
    }
    final ThreadPoolExecutor executor = BoundedPools.create(name, threads, queueCapacity);
    // Pools the caller has already shut down and drained are dropped here, so the list close walks
    // stays small.
    pools.removeIf(p -> p.executor().isTerminated());
    pools.add(new Pool(name, executor));
    return executor;
  }

  // --- Internals ---

  private TaskHandle onServer(final Runnable task, final long delayTicks, final long periodTicks) {
    if (closed) {
      return TaskHandle.NONE;
    }
    // Holds the handle so a one-shot body can untrack itself; the null check covers a run that
    // begins before the handle is stored.
    final TaskHandle[] tracked = new TaskHandle[1];
    // One-shot tasks stop being tracked once they run; repeating ones stay until cancelled.
    final Runnable body =
        periodTicks > 0
            ? task
            : () -> {
              if (tracked[0] != null) {
                serverTasks.remove(tracked[0]);
              }
              task.run();
            };
    final TaskHandle platform = server.schedule(body, delayTicks, periodTicks);
    final TaskHandle handle =
        new TaskHandle() {
          @Override
          public void cancel() {
            serverTasks.remove(this);
            platform.cancel();
          }

          @Override
          public boolean isCancelled() {
            return platform.isCancelled();
          }
        };
    tracked[0] = handle;
    serverTasks.add(handle);
    return handle;
  }

  // --- Observation ---

  /** Tasks Allium still holds for a future server moment. */
  public int scheduledServerTasks() {
    return serverTasks.size();
  }

  /**
   * Stop accepting work, cancel the queued, and wait a bounded time for what is
   * running.
   *
   * @return the pools whose work did not finish in time
   */
  public List<String> close(final long timeoutMillis) {
    closed = true;
    // Copied first because each cancel removes its handle from the set being walked.
    new ArrayList<>(serverTasks).forEach(TaskHandle::cancel);
    serverTasks.clear();
    // Pending async tasks are dropped, while pools only get shutdown, so their queued work may
    // still finish before the deadline.
    timer.shutdownNow();
    pools.forEach(p -> p.executor().shutdown());
    // One deadline is shared by all pools: with 1000 ms, if the first pool needs 700 ms the next
    // waits at most about 300 ms.
    final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
    final List<String> unfinished = new ArrayList<>();
    for (final Pool pool : pools) {
      try {
        if (!pool.executor()
            .awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
          unfinished.add(pool.name());
          pool.executor().shutdownNow();
        }
      } catch (final InterruptedException e) {
        // The flag is restored, so each remaining awaitTermination throws at once and those pools
        // are also reported unfinished and forced down.
        Thread.currentThread().interrupt();
        unfinished.add(pool.name());
        pool.executor().shutdownNow();
      }
    }
    return unfinished;
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Catching Throwable keeps a failing task from escaping to the timer or server thread; the null
   * check fails at submit time rather than when the task runs.
   */
  private Runnable guard(final String kind, final Runnable task) {
    Objects.requireNonNull(task, "task");
    return () -> {
      try {
        task.run();
      } catch (final Throwable e) {
        report(kind, e);
      }
    };
  }

  private void report(final String kind, final Throwable e) {
    // The kind names the source, e.g. "An Allium async task failed: " followed by the exception's
    // toString.
    errors.accept("An Allium " + kind + " failed: " + e);
  }

  /**
   * Rounds up so no task runs early: 1 ms and 50 ms give 1 tick, 51 ms gives 2, and zero or
   * negative gives 0.
   */
  static long ticks(final long millis) {
    return millis <= 0 ? 0 : (millis + TaskScheduler.MILLIS_PER_TICK - 1)
        / TaskScheduler.MILLIS_PER_TICK;
  }

  private record Pool(String name, ThreadPoolExecutor executor) {}
}
