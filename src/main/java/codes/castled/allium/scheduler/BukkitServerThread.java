/*
 * Adapts Bukkit's scheduler to ServerThread: a positive period selects runTaskTimer and anything
 * else a one-shot runTaskLater, both owned by this plugin. The returned handle forwards cancel and
 * isCancelled to the BukkitTask, and the thread check asks Bukkit whether the caller is on the
 * primary thread.
 */
package codes.castled.allium.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** The server thread backed by Bukkit's scheduler. */
public final class BukkitServerThread implements ServerThread {

  private final Plugin plugin;

  public BukkitServerThread(final Plugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean isServerThread() {
    return Bukkit.isPrimaryThread();
  }

  @Override
  public TaskHandle schedule(final Runnable task, final long delayTicks, final long periodTicks) {
    final BukkitTask bukkit =
        periodTicks > 0
            ? plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)
            : plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    return new TaskHandle() {
      @Override
      public void cancel() {
        bukkit.cancel();
      }

      @Override
      public boolean isCancelled() {
        return bukkit.isCancelled();
      }
    };
  }
}
