// Stand-in for the Paper API (org.bukkit.event.player.PlayerTeleportEvent): a player is teleported, with the cause.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    /**
     * Only four causes exist here; Paper has more, such as COMMAND, NETHER_PORTAL and UNKNOWN.
     */
    public enum TeleportCause {
        ENDER_PEARL,
        END_GATEWAY,
        PLUGIN,
        SPECTATE
    }
}
