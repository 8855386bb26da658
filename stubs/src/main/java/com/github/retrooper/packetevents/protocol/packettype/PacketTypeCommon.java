// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon): any packet type.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
