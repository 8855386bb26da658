// Stand-in for the Paper API (org.bukkit.event.player.PlayerResourcePackStatusEvent): a player's client reports what became of a resource pack.
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerResourcePackStatusEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) {
        super(player);
        this.id = id;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    /** The id of the pack the status is about (the code looks this method up by name). */
    public UUID getID() {
        return id;
    }

    /**
     * Lacks FAILED_DOWNLOAD, which Paper's enum has.
     */
    public enum Status {
        ACCEPTED,
        DECLINED,
        DOWNLOADED,
        SUCCESSFULLY_LOADED
    }
}
