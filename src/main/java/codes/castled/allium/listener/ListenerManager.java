package codes.castled.allium.listener;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Collects the core's listeners during startup and registers them with the server in one batch,
 * after the modules have loaded.
 */
public final class ListenerManager {

    private final Plugin plugin;
    private final List<Listener> pending = new ArrayList<>();
    private boolean registered;

    public ListenerManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Queues a listener; once the batch is registered, a later listener is registered at once. */
    public void register(Listener listener) {
        // Once registerAll has run, the queue is never drained again, so a later listener goes
        // straight to the server instead of waiting in it.
        if (registered) {
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
            return;
        }
        pending.add(listener);
    }

    /** Registers every queued listener, in the order they were queued. */
    public void registerAll() {
        for (Listener listener : pending) {
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        }
        // Cleared so that calling registerAll a second time cannot register the same listener
        // twice.
        pending.clear();
        registered = true;
    }
}
