// Stand-in for the Paper API (org.bukkit.event.HandlerList): the handlers registered for one event type, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    /** Every handler list ever created, so a listener can be unregistered from all of them. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /**
     * A listener registered twice is kept twice here, unlike Bukkit, which throws
     * IllegalStateException.
     */
    public void register(RegisteredListener listener) {
        handlers.add(listener);
    }

    public void unregister(Listener listener) {
        handlers.removeIf(registered -> registered.getListener() == listener);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(registered -> registered.getPlugin() == plugin);
    }

    /** The handlers sorted by priority; registration order is kept within one priority. */
    public RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        return sorted.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }
}
