// Stand-in for the Paper API (org.bukkit.event.player.PlayerInteractEvent): a player clicks a block or the air with the held item (or treads on a plate).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;

    /**
     * Unlike Paper, no clicked block face is taken, so there is no getBlockFace.
     */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
        this.useItemInHand = item == null ? Event.Result.DENY : Event.Result.DEFAULT;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    /**
     * Unlike Paper, these change only through setCancelled: there is no setUseInteractedBlock or
     * setUseItemInHand.
     */
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand;

    public Event.Result useInteractedBlock() {
        return useClickedBlock;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    /** Cancelled once the clicked block may not be used, as on the server. */
    @Override
    public boolean isCancelled() {
        return useClickedBlock == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Event.Result.DENY : (useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock);
        useItemInHand = cancel ? Event.Result.DENY : (useItemInHand == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand);
    }
}
