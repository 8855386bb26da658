// Stand-in for the Paper API (org.bukkit.event.block.SignChangeEvent): the lines of a sign are being changed; listeners may rewrite them.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Player player;
    /**
     * Lines are plain strings only here, while Paper's event also exposes them as Adventure
     * components through lines() and line().
     */
    private final String[] lines;
    private final Side side;

    public SignChangeEvent(Block block, Player player, String[] lines, Side side) {
        super(block);
        this.player = player;
        this.lines = lines;
        this.side = side;
    }

    public Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines;
    }

    public Side getSide() {
        return side;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }
}
