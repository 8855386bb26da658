package codes.castled.allium.scheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The scheduler Allium's compatibility surfaces need. Two execution worlds and their
 * crossing points, and nothing else.
 *
 * <p>Everything that may touch Minecraft state runs through {@link #runOnServer}.
 *
 * <p>Everything else is work handed to a {@linkplain #boundedPool bounded pool}.
 */
public interface TaskScheduler {

  /**
   * 50 ms per tick is the server's nominal 20 ticks per second; millisecond delays are converted
   * with this value.
   */
  long MILLIS_PER_TICK = 50L;

  /** Whether this thread is where tasks may touch Minecraft state. */
  boolean isServerThread();

  /** Schedule a task on the next server moment. */
  TaskHandle runOnServer(Runnable task);

  /** Run a task after a delay on the server. */
  TaskHandle runOnServerLater(Runnable task, long delayMillis);

  /**
   * Run {@code step} on the server every {@code periodMillis} until it returns
   * {@code false}.
   */
  TaskHandle repeatOnServer(BooleanSupplier step, long delayMillis, long periodMillis);

  /**
   * Run a task off the server thread after a delay. Prefer {@link #boundedPool} for
   * distinct kinds of work that need their own bound.
   */
  TaskHandle runAsyncLater(Runnable task, long delayMillis);

  /**
   * A worker pool with a fixed number of threads and a queue that holds at most
   * {@code queueCapacity} tasks. Submitting past that limit is rejected, so memory
   * stays bounded.
   */
  ThreadPoolExecutor boundedPool(String name, int threads, int queueCapacity);

  /** An executor that runs its tasks on the server thread. */
  default Executor serverExecutor() {
    return this::runOnServer;
  }
}
