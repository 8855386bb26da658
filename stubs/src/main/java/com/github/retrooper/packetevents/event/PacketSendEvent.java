// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketSendEvent): a packet the server is sending to a player.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent extends ProtocolPacketEvent {

    public PacketSendEvent(Object player, PacketWrapper<?> packet) {
        super(player, packet);
    }
}
