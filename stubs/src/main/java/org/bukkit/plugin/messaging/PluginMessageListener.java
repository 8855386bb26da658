// Stand-in for the Paper API (org.bukkit.plugin.messaging.PluginMessageListener): receives plug-in channel messages from clients.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
