// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.ProtocolPacketEvent): one packet passing between the server and a player; a wrapper read from it and marked for re-encoding replaces it.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent {

    private final Object player;
    private PacketWrapper<?> packet;
    private PacketWrapper<?> lastRead;
    private boolean cancelled;

    protected ProtocolPacketEvent(Object player, PacketWrapper<?> packet) {
        this.player = player;
        this.packet = packet;
    }

    /** The Bukkit player the packet belongs to. */
    public Object getPlayer() {
        return player;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketTypeData();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Makes the last wrapper read from this event the packet that goes on. */
    public void markForReEncode(boolean reEncode) {
        if (reEncode && lastRead != null) {
            packet = lastRead;
        }
    }

    /** The packet as it goes on (what the stand-in delivers). */
    public PacketWrapper<?> getPacket() {
        return packet;
    }

    /** Called by a wrapper constructed from this event. */
    public PacketWrapper<?> read(PacketWrapper<?> reader) {
        lastRead = reader;
        return packet;
    }
}
