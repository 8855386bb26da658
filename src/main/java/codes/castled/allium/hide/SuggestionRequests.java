/*
 * Matches command-completion responses back to the text each player typed, using request ids held
 * per player with all access synchronized on one instance. Each player has a live map of requests
 * and a retired map of ids evicted by the cap. Every entry expires TTL after it was added or
 * touched, and a player's state is dropped once both maps are empty.
 */
package codes.castled.allium.hide;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Correlates asynchronous command-completion requests with their original player input. */
public final class SuggestionRequests {
    /**
     * Past LIMIT live ids the oldest is retired. Once RETIRED_LIMIT ids are retired, new requests
     * are refused.
     */
    static final int LIMIT = 32;
    static final int RETIRED_LIMIT = 256;
    static final long TTL = 10_000L;

    public record Request(String input, long expires, boolean poisoned) {}

    private static final Request RETIRED = new Request("", 0, true);

    private static final class Pending {
        final LinkedHashMap<Integer, Request> live = new LinkedHashMap<>();
        final LinkedHashMap<Integer, Long> retired = new LinkedHashMap<>();

        boolean empty() { return live.isEmpty() && retired.isEmpty(); }
    }

    private final Map<UUID, Pending> players = new HashMap<>();

    /**
     * Returns false for null or over-long input and for any id already held. A repeated live id is
     * overwritten with a poisoned empty request, so its first input is lost.
     */
    public synchronized boolean add(UUID player, int id, String input, long now) {
        if (player == null || input == null || input.length() > 4096) return false;
        prune(player, now);
        Pending state = players.computeIfAbsent(player, ignored -> new Pending());
        if (state.live.containsKey(id)) {
            state.live.put(id, new Request("", now + TTL, true));
            return false;
        }
        if (state.retired.remove(id) != null) {
            state.retired.put(id, now + TTL);
            return false;
        }
        if (state.live.size() >= LIMIT) {
            if (state.retired.size() >= RETIRED_LIMIT) return false;
            int oldest = state.live.keySet().iterator().next();
            state.retired.put(oldest, now + TTL);
            state.live.remove(oldest);
        }
        state.live.put(id, new Request(input, now + TTL, false));
        return true;
    }

    /** Returns a live request, a disposable retired request, or null for an unknown/replayed id. */
    public synchronized Request take(UUID player, int id, long now) {
        // A normal live request is removed, so a second take returns null. A poisoned one stays
        // and is returned on every take until it expires. A retired id is consumed once and
        // reported as RETIRED, which has empty input.
        prune(player, now);
        Pending state = players.get(player);
        if (state == null) return null;
        Request request = state.live.get(id);
        if (request == null) {
            if (state.retired.remove(id) != null) request = RETIRED;
        } else if (!request.poisoned()) {
            state.live.remove(id);
        }
        if (state.empty()) players.remove(player);
        return request;
    }

    synchronized int pending(UUID player) {
        Pending state = players.get(player);
        return state == null ? 0 : state.live.size();
    }

    public synchronized void forget(UUID player) { players.remove(player); }
    public synchronized void clear() { players.clear(); }

    private void prune(UUID player, long now) {
        Pending state = players.get(player);
        if (state == null) return;
        // Strict less-than keeps an entry whose expiry equals now.
        state.live.values().removeIf(request -> request.expires() < now);
        state.retired.values().removeIf(expires -> expires < now);
        if (state.empty()) players.remove(player);
    }
}
