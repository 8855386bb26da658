// Stand-in for the Paper API (org.bukkit.event.player.PlayerRespawnEvent): a player respawns; listeners may move the respawn location.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private final RespawnReason respawnReason;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn, RespawnReason respawnReason) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
        this.respawnReason = respawnReason;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation) {
        // Any value is stored, null too; Paper rejects a null location or one without a world.
        this.respawnLocation = respawnLocation;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }

    public boolean isAnchorSpawn() {
        return anchorSpawn;
    }

    public RespawnReason getRespawnReason() {
        return respawnReason;
    }

    public enum RespawnReason {
        /**
         * Paper also has END_PORTAL and PLUGIN.
         */
        DEATH
    }
}
