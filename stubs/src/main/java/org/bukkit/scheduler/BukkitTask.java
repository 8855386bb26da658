// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask): a scheduled task that can be cancelled.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
