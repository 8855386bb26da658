package codes.castled.allium.messaging;

import codes.castled.allium.moderation.MuteRecord;

import java.util.Optional;
import java.util.UUID;

/** The muted-state read used by the messaging policy; {@link #NONE} mutes nobody. */
@FunctionalInterface
public interface MuteSource {

    /**
     * Only this method is abstract, so a lambda is enough for a source with no readiness state or
     * mute details.
     */
    boolean isMuted(UUID player);

    /** Whether persisted mute state is usable. Unavailable state denies messaging. */
    default boolean isMuteStateReady(UUID player) {
        // By default the state is always ready, so a lambda source never fails closed.
        return true;
    }

    default Optional<MuteRecord> activeMute(UUID player) {
        return Optional.empty();
    }

    default long nowMillis() {
        return System.currentTimeMillis();
    }

    MuteSource NONE = player -> false;
}
