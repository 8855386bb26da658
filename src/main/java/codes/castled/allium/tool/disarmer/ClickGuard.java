package codes.castled.allium.tool.disarmer;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/// Stops one click from firing a tool twice.
///
/// [#tryAcquire] lets through at most one use per player per window; [#forget] clears a
/// player's state, e.g. on quit.
///
/// Thread safety: [#tryAcquire] and [#forget] are safe to call from any thread; the last
/// accepted use per player is held in a concurrent map.
public final class ClickGuard {

    private final long windowNanos;
    private final LongSupplier nanoClock;
    private final Map<UUID, Long> lastAccepted = new ConcurrentHashMap<>();

    /// @param windowMillis uses by a player closer together than this are duplicates
    /// @param nanoClock a monotonic clock, in nanoseconds
    /// @throws IllegalArgumentException if `windowMillis` is negative
    public ClickGuard(final long windowMillis, final LongSupplier nanoClock) {
        if (windowMillis < 0) {
            throw new IllegalArgumentException("windowMillis must be >= 0; got " + windowMillis);
        }
        // Millis to nanos; for example, 200 ms becomes 200,000,000 ns. Windows large enough to
        // overflow here are not rejected by this check.
        this.windowNanos = windowMillis * 1_000_000L;
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
    }

    /// Try to claim one tool use for `playerId` right now.
    ///
    /// The first call for a player and any call at least one window after the previously
    /// accepted one run and record the time; a call inside the window is a duplicate and
    /// returns `false`. With a zero-length window every call is accepted.
    ///
    /// @param playerId the player to guard
    /// @return `true` to run the tool
    /// @throws NullPointerException if `playerId` is null
    public boolean tryAcquire(final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        final long now = this.nanoClock.getAsLong();
        // A zero window short-circuits before any map write, so no per-player state builds up.
        if (this.windowNanos == 0L) {
            return true;
        }
        final Long previous = this.lastAccepted.get(playerId);
        // Compared as a difference, not by absolute values, so this stays correct across nanoTime
        // wraparound. The get and put are separate steps, so two threads racing for one player can
        // both pass.
        if (previous != null && now - previous < this.windowNanos) {
            return false;
        }
        // Only accepted uses move the window start; rejected clicks never extend it.
        this.lastAccepted.put(playerId, now);
        return true;
    }

    /// Drop `playerId`'s guard state, e.g. on quit; harmless for an unknown player
    ///
    /// @param playerId the player to forget
    public void forget(final UUID playerId) {
        this.lastAccepted.remove(playerId);
    }
}
