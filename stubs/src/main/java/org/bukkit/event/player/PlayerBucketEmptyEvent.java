// Stand-in for the Paper API (org.bukkit.event.player.PlayerBucketEmptyEvent): a player empties a bucket onto a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Block block;
    private final Block blockClicked;
    private final Material bucket;

    /**
     * Unlike Paper, no block face, hand or result item is taken, so there are no getters for them.
     */
    public PlayerBucketEmptyEvent(Player who, Block block, Block blockClicked, Material bucket) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
        this.bucket = bucket;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public Material getBucket() {
        return bucket;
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
}
