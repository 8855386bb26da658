// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.EventManager): the registered packet listeners, called by priority.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** Runs the listeners on an outgoing packet; the caller delivers event.getPacket() unless cancelled. */
    public PacketSendEvent callSend(PacketSendEvent event) {
        for (PacketListenerAbstract listener : ordered()) {
            listener.onPacketSend(event);
        }
        return event;
    }

    /** Runs the listeners on an incoming packet; the caller handles event.getPacket() unless cancelled. */
    public PacketReceiveEvent callReceive(PacketReceiveEvent event) {
        for (PacketListenerAbstract listener : ordered()) {
            listener.onPacketReceive(event);
        }
        return event;
    }

    private List<PacketListenerAbstract> ordered() {
        return listeners.stream().sorted(Comparator.comparing(PacketListenerAbstract::getPriority)).toList();
    }
}
