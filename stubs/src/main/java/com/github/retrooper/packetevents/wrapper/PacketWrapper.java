// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.PacketWrapper): a packet's fields; a wrapper built from an event reads the event's packet.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {

    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketTypeData() {
        return packetType;
    }

    /** The event's packet as this wrapper's class; this wrapper becomes the one a re-encode sends. */
    protected static <W extends PacketWrapper<W>> W read(ProtocolPacketEvent event, W reader, Class<W> type) {
        // Reuses the event's packet object, where PacketEvents decodes the packet's bytes.
        return type.cast(event.read(reader));
    }
}
