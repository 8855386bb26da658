// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketListenerAbstract): a packet listener; override the directions wanted.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    private final PacketListenerPriority priority;

    /**
     * PacketEvents also offers a no-argument constructor that uses NORMAL priority.
     */
    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
