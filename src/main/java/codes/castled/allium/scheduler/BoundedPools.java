package codes.castled.allium.scheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the bounded worker pools behind {@link TaskScheduler#boundedPool}. The
 * queue is what makes backpressure real; see {@link AlliumScheduler} for the full
 * overload policy.
 */
public final class BoundedPools {

  private BoundedPools() {}

  /**
   * A pool with a fixed number of threads and at most {@code queueCapacity}
   * waiting tasks. In pools with more than one thread, idle threads retire after
   * 30 seconds.
   */
  public static ThreadPoolExecutor create(
      final String name, final int threads, final int queueCapacity) {
    // A null or blank name, no threads, or a zero-sized queue is rejected before any thread is
    // made.
    if (name == null || name.isBlank() || threads < 1 || queueCapacity < 1) {
      throw new IllegalArgumentException(
          "invalid pool " + name + " (" + threads + " threads, queue " + queueCapacity + ")");
    }
    final AtomicInteger counter = new AtomicInteger();
    final ThreadPoolExecutor pool =
        new ThreadPoolExecutor(
            threads,
            threads,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            runnable -> {
              // Threads are numbered from 0 per pool, for example "io-0", "io-1".
              final Thread thread = new Thread(runnable, name + "-" + counter.getAndIncrement());
              thread.setDaemon(true);
              return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    // A single-thread pool keeps its thread so it does not pay the start cost again; larger pools
    // let idle threads time out after 30 s.
    pool.allowCoreThreadTimeOut(threads > 1);
    return pool;
  }
}
