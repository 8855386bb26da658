package codes.castled.allium.core;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Deterministic failure points for resilience testing. Inert unless the
 * {@value #PROPERTY} system property is set. Trip counts record how many
 * failures were actually delivered.
 */
public final class FaultInjection {

    public static final String PROPERTY = "allium.fault-injection";

    public static final String ITEM_STATE_WRITE = "item.state-write";
    public static final String SKULL_LOOKUP_SLOW = "skull.lookup-slow";
    public static final String SKULL_LOOKUP_HANG = "skull.lookup-hang";
    public static final String PREFERENCES_LOAD_SLOW = "preferences.load-slow";
    public static final String PREFERENCES_LOAD_FAIL = "preferences.load-fail";
    public static final String MODERATION_LOAD_SLOW = "moderation.load-slow";
    public static final String MODERATION_LOAD_FAIL = "moderation.load-fail";

    /**
     * The property is read once, when the class loads, so changing it later has no effect.
     */
    private static final FaultInjection GLOBAL =
            new FaultInjection(Boolean.getBoolean(PROPERTY));

    private final boolean enabled;
    private final Map<String, AtomicInteger> armed = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> tripped = new ConcurrentHashMap<>();

    FaultInjection(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the process was started with fault injection permitted. */
    public static boolean enabled() {
        return GLOBAL.isEnabled();
    }

    /** Arms {@code count} consecutive failures at {@code point}. Throws unless enabled. */
    public static void arm(String point, int count) {
        GLOBAL.armPoint(point, count);
    }

    /** Disarms everything and clears trip counts. */
    public static void reset() {
        GLOBAL.resetAll();
    }

    /** Number of failures actually delivered at {@code point}. */
    public static int tripped(String point) {
        return GLOBAL.trippedCount(point);
    }

    /** Failures still armed at {@code point}. */
    public static int armed(String point) {
        return GLOBAL.armedCount(point);
    }

    /** Consumes one armed failure, if any. Always {@code false} when not enabled. */
    public static boolean trip(String point) {
        return GLOBAL.tripPoint(point);
    }

    boolean isEnabled() {
        return enabled;
    }

    void armPoint(String point, int count) {
        Objects.requireNonNull(point, "point");
        if (!enabled) {
            throw new IllegalStateException("fault injection is off; start the JVM with -D" + PROPERTY + "=true");
        }
        if (count < 0) {
            throw new IllegalArgumentException("count must be 0 or more");
        }
        // Re-arming a point replaces its remaining count and sets its trip count back to zero.
        armed.put(point, new AtomicInteger(count));
        tripped.put(point, new AtomicInteger());
    }

    void resetAll() {
        armed.clear();
        tripped.clear();
    }

    int trippedCount(String point) {
        AtomicInteger counter = tripped.get(point);
        return counter == null ? 0 : counter.get();
    }

    int armedCount(String point) {
        AtomicInteger counter = armed.get(point);
        return counter == null ? 0 : counter.get();
    }

    boolean tripPoint(String point) {
        if (!enabled) {
            return false;
        }
        AtomicInteger remaining = armed.get(point);
        // The count is decremented atomically and floored at zero, so concurrent callers never
        // deliver more failures than were armed. Example: with 2 armed, the calls return true,
        // true, false.
        if (remaining == null || remaining.getAndUpdate(n -> n > 0 ? n - 1 : 0) <= 0) {
            return false;
        }
        tripped.computeIfAbsent(point, key -> new AtomicInteger()).incrementAndGet();
        return true;
    }
}
