package codes.castled.allium.scheduler;

/** A scheduled task that can be cancelled; every {@link TaskScheduler} method returns one. */
public interface TaskHandle {

  /** The handle of a task that was never scheduled: cancelling it does nothing. */
  TaskHandle NONE =
      new TaskHandle() {
        @Override
        public void cancel() {}

        @Override
        public boolean isCancelled() {
          // A handle that was never scheduled reports itself cancelled, so callers treat it as
          // already stopped.
          return true;
        }
      };

  void cancel();

  boolean isCancelled();
}
