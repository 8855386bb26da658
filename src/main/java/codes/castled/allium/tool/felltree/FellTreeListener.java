/*
 * Bridges Bukkit events to FellTreeBehavior: block breaks may start a job, and chunk unloads stop
 * any job whose chunks include the unloading one. Quit, death, world change and hotbar slot change
 * each cancel the player's running job.
 */
package codes.castled.allium.tool.felltree;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Drives the fell-tree tool: feeds block breaks to the behavior and cleans up on quit,
 * death, world change, item-held change, and chunk unload.
 */
public final class FellTreeListener implements Listener {

    private final FellTreeBehavior behavior;

    public FellTreeListener(FellTreeBehavior behavior) {
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /**
     * MONITOR runs after other handlers have settled cancellation. Breaks the behavior fires
     * itself through player.breakBlock also arrive here and are skipped by it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        behavior.onBlockBreak(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        behavior.onChunkUnload(event.getWorld(),
                event.getChunk().getX(), event.getChunk().getZ());
    }

    /**
     * None of these four lifecycle handlers ignore cancelled events, so any such event ends the
     * player's job, even one that another plugin cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        behavior.cancelJob(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        behavior.cancelJob(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        behavior.cancelJob(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemHeld(PlayerItemHeldEvent event) {
        // Any slot change stops felling, even one that moves to another copy of the same axe.
        behavior.cancelJob(event.getPlayer().getUniqueId());
    }
}
