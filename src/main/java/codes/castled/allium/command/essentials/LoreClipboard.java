/*
 * Keeps the last copied lore per player UUID in a map and drops the entry when that player quits.
 * put stores an immutable copy, and get returns empty when nothing was copied.
 */
package codes.castled.allium.command.essentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** In-memory per-player lore clipboard, cleared when the player quits. */
public final class LoreClipboard implements Listener {
    private final Map<UUID, List<String>> copied = new HashMap<>();

    /**
     * A new copy replaces any earlier one for that player.
     */
    public void put(final UUID player, final List<String> lore) { copied.put(player, List.copyOf(lore)); }

    public Optional<List<String>> get(final UUID player) {
        return Optional.ofNullable(copied.get(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        copied.remove(event.getPlayer().getUniqueId());
    }
}
