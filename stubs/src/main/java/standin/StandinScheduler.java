// Stand-in server part: the scheduler; the main-thread loop runs 20 ticks a second and each tick runs the tasks that are due, in the order they were scheduled.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private long currentTick;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** A period of zero or less runs the task once; a delay below one runs it on the next tick. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task created = new Task(ids.incrementAndGet(), plugin, task, period);
        synchronized (pending) {
            created.nextRun = currentTick + Math.max(1, delay);
            pending.add(created);
        }
        return created;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            for (Task task : pending) {
                if (task.owner == plugin) {
                    task.cancelled = true;
                }
            }
            pending.removeIf(task -> task.cancelled);
        }
    }

    /** One tick of the main thread: runs each due task; repeating ones are scheduled again. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            for (Task task : pending) {
                if (!task.cancelled && task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getDescription().getFullName() + " generated an exception", ex);
            }
            synchronized (pending) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.done = true;
                }
            }
        }
        synchronized (pending) {
            pending.removeIf(task -> task.cancelled || task.done);
        }
    }

    long currentTick() {
        synchronized (pending) {
            return currentTick;
        }
    }

    private final class Task implements BukkitTask {

        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;
        private volatile boolean done;

        Task(int id, Plugin owner, Runnable runnable, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            synchronized (pending) {
                cancelled = true;
                pending.remove(this);
            }
        }
    }
}
