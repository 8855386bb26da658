/*
 * Holds pending teleport requests in memory, keyed by requester and recipient, in insertion order.
 * put keeps a single outgoing request per requester, while putAdditional allows several per
 * requester to distinct recipients. Both refuse a new entry once the size cap is reached. Expired
 * entries stay stored, and count toward the cap, until expire removes them; lookups and counts
 * only skip them. All bulk removals share one pass that returns what it removed.
 */
package codes.castled.allium.teleport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

public final class RequestTracker {
    public enum Kind { TO_TARGET, HERE }

    /**
     * Rejects nulls and a requester naming themselves. expiresAt is exclusive: reads need now <
     * expiresAt, and expire drops entries with now >= expiresAt.
     */
    public record Request(UUID requester, UUID recipient, Kind kind, long expiresAt) {
        public Request {
            Objects.requireNonNull(requester, "requester");
            Objects.requireNonNull(recipient, "recipient");
            Objects.requireNonNull(kind, "kind");
            if (requester.equals(recipient)) throw new IllegalArgumentException("cannot request a teleport to yourself");
        }
    }

    private record Key(UUID requester, UUID recipient) {
    }

    /**
     * Insertion order is what lets the latest-request lookup and remove(requester) pick the most
     * recently stored request.
     */
    private final Map<Key, Request> requests = new LinkedHashMap<>();
    private final int maximum;

    public RequestTracker() {
        this(4_096);
    }

    public RequestTracker(int maximum) {
        if (maximum < 1) throw new IllegalArgumentException("maximum pending requests must be positive");
        this.maximum = maximum;
    }

    public void put(Request request) {
        Objects.requireNonNull(request, "request");
        // The cap applies only when the requester has nothing stored, because replacing never
        // grows the map. With maximum 2 holding A→B and C→D, a put from E throws while a put from
        // A succeeds.
        boolean hasExisting = requests.keySet().stream().anyMatch(k -> k.requester().equals(request.requester()));
        if (!hasExisting && requests.size() >= maximum) {
            throw new IllegalStateException("maximum pending teleport requests reached");
        }
        // Drops every request by this requester, including extras added by putAdditional, so
        // exactly one remains afterwards.
        requests.keySet().removeIf(k -> k.requester().equals(request.requester()));
        requests.put(new Key(request.requester(), request.recipient()), request);
    }

    public void putAdditional(Request request) {
        Objects.requireNonNull(request, "request");
        Key key = new Key(request.requester(), request.recipient());
        if (!requests.containsKey(key) && requests.size() >= maximum) {
            throw new IllegalStateException("maximum pending teleport requests reached");
        }
        // Removing first moves a replaced entry to the end, because a plain put on an existing key
        // keeps its old position.
        requests.remove(key);
        requests.put(key, request);
    }

    public Optional<Request> incoming(UUID recipient, UUID requester, long now) {
        Objects.requireNonNull(recipient, "recipient");
        if (requester != null) {
            Request request = requests.get(new Key(requester, recipient));
            return request != null && now < request.expiresAt() ? Optional.of(request) : Optional.empty();
        }
        // Without a requester, the last match in insertion order wins, which is the newest
        // unexpired request to this recipient.
        Request latest = null;
        for (Request request : requests.values()) {
            if (request.recipient().equals(recipient) && now < request.expiresAt()) latest = request;
        }
        return Optional.ofNullable(latest);
    }

    public int size() {
        return requests.size();
    }

    public int involving(UUID player, long now) {
        int count = 0;
        for (Request request : requests.values()) {
            if (now < request.expiresAt()
                    && (request.requester().equals(player) || request.recipient().equals(player))) {
                count++;
            }
        }
        return count;
    }

    public Optional<Request> remove(UUID requester) {
        Objects.requireNonNull(requester, "requester");
        List<Request> removed = removeMatching(request -> request.requester().equals(requester));
        // Returns the most recently stored of the removed requests.
        return removed.isEmpty() ? Optional.empty() : Optional.of(removed.get(removed.size() - 1));
    }

    public Optional<Request> remove(UUID requester, UUID recipient) {
        Objects.requireNonNull(requester, "requester");
        Objects.requireNonNull(recipient, "recipient");
        return Optional.ofNullable(requests.remove(new Key(requester, recipient)));
    }

    public List<Request> removeIf(Predicate<Request> predicate) {
        return removeMatching(Objects.requireNonNull(predicate, "predicate"));
    }

    public List<Request> cancelIncoming(UUID recipient) {
        Objects.requireNonNull(recipient, "recipient");
        return removeMatching(request -> request.recipient().equals(recipient));
    }

    public List<Request> cancelPlayer(UUID player) {
        Objects.requireNonNull(player, "player");
        return removeMatching(request -> request.requester().equals(player) || request.recipient().equals(player));
    }

    public List<Request> expire(long now) {
        return removeMatching(request -> now >= request.expiresAt());
    }

    private List<Request> removeMatching(Predicate<Request> predicate) {
        List<Request> removed = new ArrayList<>();
        for (Iterator<Request> iterator = requests.values().iterator(); iterator.hasNext(); ) {
            Request request = iterator.next();
            if (predicate.test(request)) {
                removed.add(request);
                iterator.remove();
            }
        }
        // Returns an immutable copy, empty when nothing matched.
        return List.copyOf(removed);
    }
}
