// Stand-in for the Paper API (org.bukkit.event.block.BlockPlaceEvent): a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final ItemStack itemInHand;
    private final Player player;
    private final boolean canBuild;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block block, ItemStack itemInHand, Player player, boolean canBuild, EquipmentSlot hand) {
        super(block);
        this.itemInHand = itemInHand;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public EquipmentSlot getHand() {
        return hand;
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

    public Block getBlockPlaced() {
        return block;
    }

    /**
     * The flag is fixed when the event is built here, while Bukkit's event also has setBuild() to
     * change it.
     */
    public boolean canBuild() {
        return canBuild;
    }
}
