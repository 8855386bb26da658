package codes.castled.allium.item.delivery;

import java.util.List;
import java.util.Objects;

/**
 * Result of delivering items to an online target. {@link Status#PARTIAL} reports
 * {@code leftover > 0} — overflow is never silently discarded. The {@code REFUSED_*} and
 * lifecycle states deliver nothing, so callers must not expect inventory change.
 *
 * @param status           terminal delivery outcome
 * @param requested        total units the plan attempted to give
 * @param given            units accepted (equipped + inserted), before any drop
 * @param dropped          units dropped at the player's feet
 * @param leftover         units neither inserted nor dropped
 * @param warnings         warnings from preparation and skull resolution
 */
public record DeliveryOutcome(DeliveryOutcome.Status status, int requested, int given, int dropped, int leftover,
                              List<String> warnings) {

    /**
     * Delivery outcome taxonomy.
     */
    public enum Status {
        /** Fully delivered; no leftover. */
        DELIVERED,
        /** Delivered, but a skull profile could not be fully resolved. */
        DEGRADED,
        /** Some units could not be placed and were left unplaced. */
        PARTIAL,
        /**
         * Refused because the overflow policy rejected the fit plan; nothing was placed.
         */
        REFUSED_FULL,
        /**
         * Refused because a skull profile was degraded and the fallback is set to refuse.
         */
        REFUSED_UNRESOLVED,
        /**
         * Target was missing or offline when placement ran on the server thread.
         */
        TARGET_OFFLINE,
        /**
         * An `ItemGiveEvent` listener cancelled the delivery.
         */
        CANCELLED_BY_EVENT,
        /** Unexpected failure; nothing was reported delivered. */
        FAILED
    }

    /**
     * Compact canonical constructor; copies the warnings list.
     *
     * @param status    terminal delivery status
     * @param requested total units attempted
     * @param given     units accepted into inventory
     * @param dropped   units dropped at feet
     * @param leftover  units left unplaced
     * @param warnings  non-blocking delivery notes
     */
    public DeliveryOutcome {
        status = Objects.requireNonNull(status, "status");
        // Copying fixes the warnings at construction time and throws on null elements.
        warnings = List.copyOf(warnings);
    }

    /**
     * @param status   refusal/lifecycle status (refusal, offline, cancellation)
     * @param requested units the request asked for
     * @param warnings any warnings resolved before the refusal
     * @return an outcome where nothing was given or dropped and all requested units are left over
     */
    public static DeliveryOutcome nothing(Status status, int requested, List<String> warnings) {
        // Example: a refusal of 5 units gives given 0, dropped 0 and leftover 5.
        return new DeliveryOutcome(status, requested, 0, 0, requested, warnings);
    }
}
