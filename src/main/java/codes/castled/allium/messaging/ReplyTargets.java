package codes.castled.allium.messaging;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory last-message-partner sessions. A successful delivery establishes the association in
 * both directions, so either party can {@code /reply}. Thread-safe.
 */
public final class ReplyTargets {

    /** The id used for the console side of a conversation. */
    public static final UUID CONSOLE = new UUID(0L, 0L);

    /**
     * The targets map holds the last partner in either direction. senders and recipients hold the
     * direction-specific partners that reply modes use.
     */
    private final Map<UUID, UUID> targets = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> senders = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> recipients = new ConcurrentHashMap<>();

    /** Records a successfully delivered message, refreshing each side's direction-specific targets. */
    public void delivered(UUID from, UUID to) {
        // Both directions are written, so the recipient can reply to the sender and the sender can
        // message again.
        targets.put(from, to);
        targets.put(to, from);
        senders.put(to, from);
        recipients.put(from, to);
    }

    /** The stored reply partner, if this participant has messaged anyone this session. */
    public Optional<UUID> target(UUID participant) {
        return Optional.ofNullable(targets.get(participant));
    }

    /** The stored reply partner for the last sender or last recipient mode. */
    public Optional<UUID> target(UUID participant, boolean lastRecipient) {
        return Optional.ofNullable((lastRecipient ? recipients : senders).get(participant));
    }

    /** Drops {@code participant}'s own reply state; others' pointers to it are kept. */
    public void clear(UUID participant) {
        targets.remove(participant);
        senders.remove(participant);
        recipients.remove(participant);
    }

    /** Removes a departing participant from others' pointers too. */
    public void forget(UUID participant) {
        // Removing through the values() views deletes every entry pointing at the participant, and
        // does so on each of the three maps.
        clear(participant);
        targets.values().removeIf(participant::equals);
        senders.values().removeIf(participant::equals);
        recipients.values().removeIf(participant::equals);
    }
}
