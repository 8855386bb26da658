// Stand-in server part: a player the server has seen (or been asked about) while not online.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class StandinOfflinePlayer implements OfflinePlayer {

    private final StandinServer server;
    private final UUID id;
    private final String name;

    StandinOfflinePlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        String known = server.knownName(id);
        return known != null ? known : name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.knownName(id) != null;
    }

    @Override
    public long getFirstPlayed() {
        return server.firstPlayed(id);
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public boolean isWhitelisted() {
        // Always false in this stub, whereas the server reports whether the player is on its
        // whitelist.
        return false;
    }

    /** The respawn point in the player's saved file. */
    @Override
    public Location getRespawnLocation() {
        try {
            return server.playerData().respawn(id, server);
        } catch (java.io.IOException e) {
            server.getLogger().warning("Could not read the player file of " + getName() + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandinOfflinePlayer{name=" + getName() + "}";
    }
}
