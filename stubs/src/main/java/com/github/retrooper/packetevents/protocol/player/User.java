// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.player.User): a player's connection as PacketEvents knows it.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public class User {

    /**
     * This stub keeps only the UUID; a PacketEvents User also carries the player's connection.
     */
    private final UUID uuid;

    public User(UUID uuid) {
        this.uuid = uuid;
    }
}
