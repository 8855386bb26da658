package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameRule;
import org.bukkit.World;

/**
 * Pause Minecraft world time per-world.
 *
 * <p>Mechanism:
 * <ol>
 *   <li>On pause, remember the current tick (fixed) and the previous
 *       {@link GameRule#DO_DAYLIGHT_CYCLE} value for the world.</li>
 *   <li>Set {@code DO_DAYLIGHT_CYCLE} to {@code false} so vanilla stops advancing time.</li>
 *   <li>Run a periodic task (every {@value #WATCHDOG_PERIOD_TICKS} ticks) that re-asserts the
 *       fixed tick against anything that changes the time despite the game rule.</li>
 *   <li>On unpause, restore the prior {@code DO_DAYLIGHT_CYCLE} value and clear state.</li>
 * </ol>
 *
 * <p>{@code updatePinnedTime(world, ticks)} is called whenever a player runs {@code /time set}
 * or {@code /time add} so the new target sticks while paused.
 *
 * <p>Pause state is held in memory only; it is not saved to disk.
 */
public final class TimePauseCoordinator implements AutoCloseable {

    /** Server ticks between watchdog passes. */
    private static final long WATCHDOG_PERIOD_TICKS = 250L;

    private final PluginStart plugin;
    /**
     * Keyed by world UID, so an entry outlives unloading and reloading of the world object.
     */
    private final Map<java.util.UUID, PausedWorld> pausedWorlds = new ConcurrentHashMap<>();
    private TaskHandle tickTask = TaskHandle.NONE;

    public TimePauseCoordinator(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** True if the given world is currently paused by this coordinator. */
    public synchronized boolean isPaused(World world) {
        return world != null && pausedWorlds.containsKey(world.getUID());
    }

    /**
     * Toggle the pause state for {@code world}. Returns the new state (true = paused).
     */
    public synchronized boolean toggle(World world) {
        if (isPaused(world)) {
            unpause(world);
            return false;
        }
        pause(world);
        return true;
    }

    public synchronized void pause(World world) {
        if (world == null) return;
        UUID id = world.getUID();
        PausedWorld existing = pausedWorlds.get(id);
        // Pausing an already paused world keeps the daylight rule captured first, so it never
        // records its own false as the value to restore.
        Boolean previousRule = existing != null
                ? existing.previousDaylightRule()
                : world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE);
        long pinnedTick = normalize(world.getTime());
        pausedWorlds.put(id, new PausedWorld(world.getName(), pinnedTick, previousRule));
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, Boolean.FALSE);
        ensureTaskRunning();
    }

    public synchronized void unpause(World world) {
        if (world == null) return;
        PausedWorld entry = pausedWorlds.remove(world.getUID());
        // Unpausing a world that was never paused, or whose earlier rule was unknown, still turns
        // the daylight cycle back on.
        Boolean restore = entry != null && entry.previousDaylightRule() != null
                ? entry.previousDaylightRule()
                : Boolean.TRUE;
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, restore);
        // Once the last paused world is released, the watchdog is stopped so no idle task keeps
        // running.
        if (pausedWorlds.isEmpty()) {
            stopTask();
        }
    }

    /** Update the pinned tick for {@code world} after {@code /time set} or
     *  {@code /time add} has moved the world to a new target, so the watchdog keeps the
     *  new time. No-op when the world is not paused. */
    public synchronized void updatePinnedTime(World world, long newTick) {
        if (world == null) return;
        PausedWorld entry = pausedWorlds.get(world.getUID());
        if (entry != null) {
            pausedWorlds.put(world.getUID(), new PausedWorld(
                    entry.worldName(), normalize(newTick), entry.previousDaylightRule()));
        }
    }

    private void ensureTaskRunning() {
        // Only one watchdog runs for all paused worlds, and without a scheduler or server no task
        // starts at all.
        if (tickTask != TaskHandle.NONE) return;
        if (plugin.getScheduler() == null || plugin.getServer() == null) return;
        tickTask = plugin.getScheduler().repeatOnServer(
                this::reassertPausedWorlds, WATCHDOG_PERIOD_TICKS, WATCHDOG_PERIOD_TICKS);
        if (tickTask == null) tickTask = TaskHandle.NONE;
    }

    /**
     * The boolean result seems to tell the repeating task whether to keep running; returning false
     * clears the handle so a later pause starts a new task.
     */
    private synchronized boolean reassertPausedWorlds() {
        if (plugin.getServer() == null) {
            tickTask = TaskHandle.NONE;
            return false;
        }
        if (pausedWorlds.isEmpty()) {
            tickTask = TaskHandle.NONE;
            return false;
        }
        for (Map.Entry<UUID, PausedWorld> entry : pausedWorlds.entrySet()) {
            World world = plugin.getServer().getWorld(entry.getKey());
            // Worlds that are unloaded are skipped but stay paused, so they are pinned again once
            // loaded.
            if (world == null) continue;
            long target = entry.getValue().fixedTick();
            // The comparison uses the in-day tick, so a world that moved a whole number of days
            // away from the pinned tick is left alone.
            if (normalize(world.getTime()) != target) {
                world.setTime(target);
            }
        }
        return true;
    }

    private void stopTask() {
        if (tickTask != TaskHandle.NONE) {
            tickTask.cancel();
            tickTask = TaskHandle.NONE;
        }
    }

    private static long normalize(long ticks) {
        // Maps any tick, including negative ones, into the in-day range [0, 24000).
        return ((ticks % 24000L) + 24000L) % 24000L;
    }

    /**
     * Puts back each paused world's earlier daylight rule, or true when none was known, before
     * dropping all state.
     */
    @Override
    public synchronized void close() {
        stopTask();
        // Restore previous gamerule values so worlds are not left frozen.
        if (plugin.getServer() != null) {
            for (Map.Entry<UUID, PausedWorld> entry : pausedWorlds.entrySet()) {
                World world = plugin.getServer().getWorld(entry.getKey());
                if (world != null) {
                    Boolean prev = entry.getValue().previousDaylightRule();
                    world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, prev == null ? Boolean.TRUE : prev);
                }
            }
        }
        pausedWorlds.clear();
    }

    private record PausedWorld(String worldName, long fixedTick, Boolean previousDaylightRule) {
    }
}
