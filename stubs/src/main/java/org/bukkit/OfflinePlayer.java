// Stand-in for the Paper API (org.bukkit.OfflinePlayer): a player known to the server, online or not; implemented by standin.StandinOfflinePlayer and the online player.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    boolean isOp();

    boolean isWhitelisted();

    Location getRespawnLocation();
}
