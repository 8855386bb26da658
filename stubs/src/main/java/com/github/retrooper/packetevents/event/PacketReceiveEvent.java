// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketReceiveEvent): a packet a player's client sent to the server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(Object player, PacketWrapper<?> packet) {
        super(player, packet);
    }
}
