package codes.castled.allium.scheduler;

/** Access to the server's main thread. */
public interface ServerThread {

  boolean isServerThread();

  /**
   * Run a task on the server thread after {@code delayTicks}; a positive period
   * repeats it at that rate.
   */
  TaskHandle schedule(Runnable task, long delayTicks, long periodTicks);
}
