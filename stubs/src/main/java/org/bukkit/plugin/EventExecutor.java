// Stand-in for the Paper API (org.bukkit.plugin.EventExecutor): calls one handler for an event.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
