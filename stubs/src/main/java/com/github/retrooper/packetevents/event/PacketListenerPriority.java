// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketListenerPriority): the order packet listeners run in, lowest first.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    /**
     * This stub has only HIGHEST; PacketEvents also defines LOWEST, LOW, NORMAL, HIGH and MONITOR.
     */
    HIGHEST
}
