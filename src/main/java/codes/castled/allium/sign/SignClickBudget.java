package codes.castled.allium.sign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-player sign click budget keyed by player UUID. */
public final class SignClickBudget {
    private record Window(long start, int count, long last) {}

    private final Map<UUID, Window> windows = new HashMap<>();

    /**
     * now is in nanoseconds; with limit 3, clicks at 0, 100 and 200 ms pass, one at 300 ms is
     * refused, and one at 1000 ms opens a new window.
     */
    public boolean admit(UUID player, long now, int limit) {
        Window previous = windows.get(player);
        // Clicks less than 50 ms apart are refused outright; otherwise a fixed one-second window
        // admits up to limit clicks.
        if (previous != null && now - previous.last() < 50_000_000L) return false;
        // A fresh window counts from this click.
        Window window = previous == null || now - previous.start() >= 1_000_000_000L
                ? new Window(now, 0, Long.MIN_VALUE) : previous;
        if (window.count() >= limit) return false;
        windows.put(player, new Window(window.start(), window.count() + 1, now));
        return true;
    }

    public void forget(UUID player) {
        windows.remove(player);
    }
}
