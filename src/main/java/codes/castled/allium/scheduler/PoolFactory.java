package codes.castled.allium.scheduler;

import java.util.concurrent.ThreadPoolExecutor;

/** Creates one bounded worker pool. */
@FunctionalInterface
public interface PoolFactory {

  /** A factory that bounds with the standalone pool implementation. */
  PoolFactory STANDALONE = BoundedPools::create;

  ThreadPoolExecutor create(String name, int threads, int queueCapacity);
}
