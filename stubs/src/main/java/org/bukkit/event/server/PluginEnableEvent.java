// Stand-in for the Paper API (org.bukkit.event.server.PluginEnableEvent): a plug-in has been enabled.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

public class PluginEnableEvent extends PluginEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PluginEnableEvent(Plugin plugin) {
        super(plugin);
    }
}
