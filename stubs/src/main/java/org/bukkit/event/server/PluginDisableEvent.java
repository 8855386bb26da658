// Stand-in for the Paper API (org.bukkit.event.server.PluginDisableEvent): a plug-in is being disabled.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

public class PluginDisableEvent extends PluginEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PluginDisableEvent(Plugin plugin) {
        super(plugin);
    }
}
