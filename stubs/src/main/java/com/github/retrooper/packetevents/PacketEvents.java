// Stand-in for PacketEvents (com.github.retrooper.packetevents.PacketEvents): holds the API; null until the PacketEvents stand-in plug-in is enabled.
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI value) {
        api = value;
    }
}
