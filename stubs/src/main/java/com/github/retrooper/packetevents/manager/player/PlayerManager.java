// Stand-in for PacketEvents (com.github.retrooper.packetevents.manager.player.PlayerManager): sends packets to online players, keeping what each player was sent.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

public class PlayerManager {

    private final EventManager events;
    private final Map<UUID, List<PacketWrapper<?>>> sent = new ConcurrentHashMap<>();

    public PlayerManager(EventManager events) {
        this.events = events;
    }

    /** The connection of an online player, or null. */
    public User getUser(Object player) {
        return player instanceof Player online && online.isOnline() ? new User(online.getUniqueId()) : null;
    }

    /** Delivers a packet without running the packet listeners. */
    public void sendPacketSilently(Object player, PacketWrapper<?> packet) {
        if (getUser(player) == null) {
            throw new IllegalStateException("no connection for " + player);
        }
        record((Player) player, packet);
    }

    /** Delivers a packet through the packet listeners, unless one cancels it. */
    public void sendPacket(Object player, PacketWrapper<?> packet) {
        if (getUser(player) == null) {
            throw new IllegalStateException("no connection for " + player);
        }
        PacketSendEvent event = events.callSend(new PacketSendEvent(player, packet));
        if (!event.isCancelled()) {
            record((Player) player, event.getPacket());
        }
    }

    /**
     * Keeps the packet in memory for each player, where PacketEvents writes it to the player's
     * connection.
     */
    private void record(Player player, PacketWrapper<?> packet) {
        sent.computeIfAbsent(player.getUniqueId(), id -> new ArrayList<>()).add(packet);
    }
}
