package codes.castled.allium.tool.felltree;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Called on the server thread before a tree is felled, by the lazy axe or a {@code tree_fell}
 * powertool action. Cancelling it leaves the player's own break alone and fells nothing more.
 */
public final class LazyAxeFellEvent extends Event implements Cancellable {

    /**
     * Bukkit needs one static HandlerList per event class. getHandlers and getHandlerList must
     * return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Block broken;
    private final String toolId;
    private final int logCount;
    private final boolean breakAsPlayer;

    /**
     * The fell is decided by the flag left after the last listener, so a later listener can undo
     * an earlier cancel.
     */
    private boolean cancelled;

    public LazyAxeFellEvent(final Player player, final Block broken, final String toolId,
                            final int logCount, final boolean breakAsPlayer) {
        this.player = player;
        this.broken = broken;
        this.toolId = toolId;
        this.logCount = logCount;
        this.breakAsPlayer = breakAsPlayer;
    }

    public Player getPlayer() {
        return this.player;
    }

    /** The block whose break started the fell. */
    public Block getBrokenBlock() {
        return this.broken;
    }

    public String getToolId() {
        return this.toolId;
    }

    /** How many further logs the fell will break. */
    public int getLogCount() {
        return this.logCount;
    }

    /** Whether the logs are broken as the player (firing their break events) or directly. */
    public boolean isBreakAsPlayer() {
        return this.breakAsPlayer;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
