package codes.castled.allium.preference;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player cache of preferences, keyed by UUID. The owner calls
 * {@link #begin} to start a session's load, {@link #end} to drop it, and
 * consults the cache in between.
 */
public final class PreferenceSessions {

    public enum State { LOADING, READY, FAILED }

    /**
     * What the cached copy knows about one accept flag. {@code UNAVAILABLE}
     * means the session is missing or not {@code READY}: the caller must not
     * assume the default. Load failures are never silent defaults.
     */
    public enum Acceptance { ACCEPTS, REFUSES, UNAVAILABLE }

    /** Runs a task after a delay in milliseconds. */
    @FunctionalInterface
    public interface Delayer {
        void schedule(Runnable task, long delayMillis);
    }

    /**
     * Retry limits for a session's load: a first backoff doubling up to a
     * cap. Saves are not retried here.
     */
    public record RetryPolicy(int retries, long firstDelayMillis, long maxDelayMillis) {
        public static final RetryPolicy NONE = new RetryPolicy(0, 0, 0);

        public RetryPolicy {
            // A cap below the first delay is rejected, so delayMillis never returns less than
            // firstDelayMillis.
            if (retries < 0 || firstDelayMillis < 0 || maxDelayMillis < firstDelayMillis) {
                throw new IllegalArgumentException(
                    "invalid retry policy " + retries + "/" + firstDelayMillis + "/" + maxDelayMillis);
            }
        }

        /** The delay before retry {@code retry} (1-based), doubling and capped. */
        public long delayMillis(int retry) {
            long delay = firstDelayMillis;
            // Doubling stops once the cap is reached, so the loop cannot overflow for large retry
            // numbers. With first 100 and cap 1000, retries 1..5 wait 100, 200, 400, 800 and 1000
            // ms.
            for (int i = 1; i < retry && delay < maxDelayMillis; i++) delay *= 2;
            return Math.min(delay, maxDelayMillis);
        }
    }

    /** A point-in-time view of one session. */
    public record View(
        UUID uuid,
        State state,
        long generation,
        @Nullable StoredPreferences stored,
        @Nullable EffectivePreferences effective,
        @Nullable String failure,
        int loadAttempts
    ) {}

    /** Lifetime counters, the cache's diagnostics surface. */
    public record Stats(
        long sessionsBegun,
        long loads,
        long staleLoadsDiscarded,
        long loadFailures,
        long loadRetries,
        long loadsRecovered,
        long writes,
        long writeFailures
    ) {}

    /**
     * A write made through this cache but not yet known to be in storage.
     * Held between submit and acknowledgement so the cached view already
     * shows it.
     */
    private static final class Pending {
        final PreferenceChange change;
        Pending(PreferenceChange change) {
            this.change = change;
        }
    }

    private final class Session {
        final long generation;
        State state = State.LOADING;
        @Nullable StoredPreferences confirmed;
        final Deque<Pending> inFlight = new ArrayDeque<>();
        @Nullable String failure;
        /**
         * Counts load attempts, starting at 1 for the load begin issues. retryLoad raises it
         * before each retry.
         */
        int attempts = 1;
        final CompletableFuture<View> ready = new CompletableFuture<>();

        Session(long generation) {
            this.generation = generation;
        }

        /** The row the player is currently seeing: storage plus in-flight deltas. */
        StoredPreferences current() {
            StoredPreferences out = confirmed;
            // Pending changes are applied in submit order over the confirmed row. Only call this
            // once confirmed is set, which means READY.
            for (Pending pending : inFlight) out = out.with(pending.change);
            return out;
        }

        /** Adopts a database row, never older than one already held. */
        void confirm(StoredPreferences row) {
            // Write acknowledgements and a load can arrive out of order. The version check keeps a
            // slower, older row from replacing a newer one.
            if (confirmed == null || row.version() >= confirmed.version()) confirmed = row;
        }

        View view(UUID uuid) {
            // Only a READY session exposes values. LOADING and FAILED give null stored and
            // effective, so callers cannot mistake them for defaults.
            StoredPreferences stored = state == State.READY ? current() : null;
            return new View(uuid, state, generation, stored,
                stored == null ? null : stored.effective(defaults.get()), failure, attempts);
        }
    }

    private final PreferenceStore store;
    private final Supplier<PreferenceDefaults> defaults;
    private final Consumer<String> diagnostics;
    private final RetryPolicy retry;
    private final Delayer delayer;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong generations = new AtomicLong();

    private final AtomicLong loads = new AtomicLong();
    private final AtomicLong stale = new AtomicLong();
    private final AtomicLong loadFailures = new AtomicLong();
    private final AtomicLong loadRetries = new AtomicLong();
    private final AtomicLong recovered = new AtomicLong();
    private final AtomicLong writes = new AtomicLong();
    private final AtomicLong writeFailures = new AtomicLong();

    /**
     * {@code defaults} is read on every view, so a config reload takes effect
     * immediately for anyone who set nothing. Load failures are not retried.
     */
    public PreferenceSessions(
        PreferenceStore store,
        Supplier<PreferenceDefaults> defaults,
        Consumer<String> diagnostics
    ) {
        // With RetryPolicy.NONE, loaded never reaches the delayer, so this throwing delayer is
        // never called.
        this(store, defaults, diagnostics, RetryPolicy.NONE, (task, delay) -> {
            throw new IllegalStateException("no retries configured");
        });
    }

    /**
     * The full constructor. A failed load is rescheduled up to
     * {@code retry.retries()} times; until it succeeds the session is
     * {@code FAILED} and every accept flag {@code UNAVAILABLE}.
     *
     * @param delayer how to run a task after a delay
     */
    public PreferenceSessions(
        PreferenceStore store,
        Supplier<PreferenceDefaults> defaults,
        Consumer<String> diagnostics,
        RetryPolicy retry,
        Delayer delayer
    ) {
        this.store = Objects.requireNonNull(store, "store");
        this.defaults = Objects.requireNonNull(defaults, "defaults");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.retry = Objects.requireNonNull(retry, "retry");
        this.delayer = Objects.requireNonNull(delayer, "delayer");
    }

    /**
     * Starts a session's load and returns its generation, the owner's handle
     * for {@link #end}. Replaces any existing session for the uuid.
     */
    public long begin(UUID uuid) {
        Session session = new Session(generations.incrementAndGet());
        // The new session replaces any older one for this uuid. The old one's load then finds
        // itself superseded in loaded and is discarded as stale.
        sessions.put(uuid, session);
        // The session is put in the map before the load starts. Otherwise a fast completion would
        // find no session and count as stale.
        store.load(uuid)
            .whenComplete((row, error) -> loaded(uuid, session, row, error));
        return session.generation;
    }

    private void loaded(UUID uuid, Session session, Optional<StoredPreferences> row, @Nullable Throwable error) {
        synchronized (session) {
            // This identity check, taken under the session lock, together with removal through
            // end, is what lets a late load or retry be dropped safely.
            if (sessions.get(uuid) != session) {
                // Ended or superseded while the load was running: its delivery is owed to no one.
                stale.incrementAndGet();
                session.ready.completeExceptionally(new IllegalStateException("session ended before its load finished"));
                return;
            }
            if (error != null) {
                loadFailures.incrementAndGet();
                session.state = State.FAILED;
                // String.valueOf keeps a null exception message as the text "null" rather than
                // leaving failure unset.
                session.failure = String.valueOf(error.getMessage());
                int retriesUsed = session.attempts - 1;
                // Loads dropped at shutdown are never retried, because the store will not run them
                // again.
                if (retriesUsed < retry.retries() && !(error instanceof PreferenceStore.DroppedAtShutdownException)) {
                    long delay = retry.delayMillis(retriesUsed + 1);
                    // Only the first failure is reported while retrying, so repeated failures do
                    // not flood diagnostics.
                    if (retriesUsed == 0) {
                        diagnostics.accept("Could not load preferences for " + uuid + ": " + error
                            + ". Retrying up to " + retry.retries() + " time(s), first in " + delay
                            + " ms; until then they are treated as unavailable, never as defaults.");
                    }
                    // The session stays FAILED until the retry succeeds. Its ready future is left
                    // incomplete so that waiters see the eventual outcome.
                    delayer.schedule(() -> retryLoad(uuid, session), delay);
                    return;
                }
                diagnostics.accept((retry.retries() > 0
                        ? "Gave up loading preferences for " + uuid + " after " + session.attempts + " attempts: "
                        : "Could not load preferences for " + uuid + ": ")
                    + error + ". They stay unavailable (never defaults) until they rejoin.");
                session.ready.completeExceptionally(error);
                return;
            }
            loads.incrementAndGet();
            if (session.attempts > 1) {
                recovered.incrementAndGet();
                diagnostics.accept("Loaded preferences for " + uuid + " on attempt " + session.attempts + ".");
            }
            // A missing row means nothing set yet; in-flight changes are
            // layered on top of it by current().
            session.confirm(row.orElse(StoredPreferences.empty(uuid)));
            session.state = State.READY;
            // Clears the message from an earlier failed attempt once a retry succeeds.
            session.failure = null;
            session.ready.complete(session.view(uuid));
        }
    }

    /** A delayed retry of a failed load, run by the delayer. */
    private void retryLoad(UUID uuid, Session session) {
        synchronized (session) {
            if (sessions.get(uuid) != session) {
                session.ready.completeExceptionally(new IllegalStateException("session ended before its load succeeded"));
                return;
            }
            // Attempts is raised under the lock before the new load starts, so loaded reads the
            // right count. The load is issued outside the lock to avoid holding it across the
            // store call.
            session.attempts++;
        }
        loadRetries.incrementAndGet();
        store.load(uuid).whenComplete((row, error) -> loaded(uuid, session, row, error));
    }

    /**
     * Ends a session only if its generation matches, so a newer session of
     * the same uuid is untouched.
     */
    public void end(UUID uuid, long generation) {
        // This is an atomic compare-and-remove: a stale generation from an earlier begin leaves
        // the current session alone.
        sessions.computeIfPresent(uuid, (k, session) -> session.generation == generation ? null : session);
    }

    public Optional<View> view(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session == null) return Optional.empty();
        synchronized (session) {
            return Optional.of(session.view(uuid));
        }
    }

    /**
     * The accept answer for one accept flag, for a listener about to deliver.
     * Non-blocking and never a guess: a session missing, still loading or
     * failed answers {@code UNAVAILABLE}.
     */
    public Acceptance acceptance(UUID uuid, PreferenceKey flag) {
        // Rejects non-boolean keys before touching the cache. The default branch below also covers
        // boolean keys that are not accept flags.
        if (flag.kind() != PreferenceKey.Kind.BOOLEAN) {
            throw new IllegalArgumentException(flag + " is not an accept flag");
        }
        @Nullable EffectivePreferences effective = view(uuid).map(View::effective).orElse(null);
        if (effective == null) return Acceptance.UNAVAILABLE;
        boolean accepts = switch (flag) {
            case ACCEPT_MESSAGES -> effective.acceptMessages();
            case ACCEPT_PAYMENTS -> effective.acceptPayments();
            case ACCEPT_TELEPORT_REQUESTS -> effective.acceptTeleportRequests();
            default -> throw new IllegalArgumentException(flag + " is not an accept flag");
        };
        return accepts ? Acceptance.ACCEPTS : Acceptance.REFUSES;
    }

    /** The session's load-completion future, for a contributor to defer on. */
    public CompletableFuture<View> whenReady(UUID uuid) {
        Session session = sessions.get(uuid);
        return session == null
            ? CompletableFuture.failedFuture(new IllegalStateException("no session for " + uuid))
            : session.ready;
    }

    /**
     * Persists a change and returns its stored row. Valid while the session
     * is {@code LOADING} too, and for a uuid without a session: the change
     * still goes to storage. Failures are reported to diagnostics unless the
     * store dropped the change at shutdown.
     */
    public CompletableFuture<StoredPreferences> change(UUID uuid, PreferenceChange change) {
        Session session = sessions.get(uuid);
        Pending pending = new Pending(change);

        if (session != null) {
            synchronized (session) {
                // The change is added before submitting the write, so current() already reflects
                // it and a toggle decided right after sees it.
                session.inFlight.addLast(pending);
            }
        }

        writes.incrementAndGet();
        return store.apply(uuid, change).whenComplete((stored, error) -> {
            if (error != null) {
                writeFailures.incrementAndGet();
                if (!(error instanceof PreferenceStore.DroppedAtShutdownException)) {
                    diagnostics.accept("Could not save preferences for " + uuid + " "
                        + change.describe() + ": " + error);
                }
            }

            if (session != null) {
                synchronized (session) {
                    // The change is removed by identity, so an equal change submitted twice loses
                    // only its own entry. On failure the change simply disappears from the view.
                    session.inFlight.removeIf(c -> c == pending);
                    // The stored row carries the store-assigned version. confirm keeps whichever
                    // row is newest.
                    if (error == null) session.confirm(stored);
                }
            }
        });
    }

    /**
     * Decides the sound toggle against the cached copy and writes it.
     * Refused while the session is not {@code READY}, for the same reason
     * {@link #acceptance} answers {@code UNAVAILABLE}.
     *
     * @return the toggle, or a failure when there is no session, it is not
     *         {@code READY}, or storage failed
     */
    public CompletableFuture<MessageSoundRules.Toggle> toggleSound(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("no session for " + uuid));
        }

        final MessageSoundRules.Toggle toggle;
        synchronized (session) {
            if (session.state != State.READY) {
                return CompletableFuture.failedFuture(
                    new IllegalStateException("preferences for " + uuid + " are " + session.state));
            }

            // The toggle is computed from the view including in-flight writes, so two quick
            // toggles alternate instead of repeating the same change.
            toggle = MessageSoundRules.toggle(session.current(), defaults.get());
        }
        
        return change(uuid, toggle.change()).thenApply(stored -> toggle);
    }

    public Stats stats() {
        return new Stats(
            generations.get(),
            loads.get(),
            stale.get(),
            loadFailures.get(),
            loadRetries.get(),
            recovered.get(),
            writes.get(),
            writeFailures.get()
        );
    }
}
