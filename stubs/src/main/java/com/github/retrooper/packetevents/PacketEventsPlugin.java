// Stand-in for PacketEvents (com.github.retrooper.packetevents.PacketEventsPlugin): the PacketEvents plug-in, absent unless installed; enabling it publishes the API.
package com.github.retrooper.packetevents;

import org.bukkit.plugin.java.JavaPlugin;

public class PacketEventsPlugin extends JavaPlugin {

    @Override
    public void onLoad() {
        PacketEvents.setAPI(new PacketEventsAPI());
    }

    @Override
    public void onEnable() {
        if (PacketEvents.getAPI() == null) {
            PacketEvents.setAPI(new PacketEventsAPI());
        }
    }

    @Override
    public void onDisable() {
        PacketEvents.setAPI(null);
    }
}
