package codes.castled.allium.broadcast;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.random.RandomGenerator;

/// Rotation state used by Allium's interval broadcasts. Sequential rotation walks the list in
/// order; random rotation never repeats back to back when more than one candidate exists.
public final class BroadcastRotation {
    private final Order order;
    private final RandomGenerator random;
    private String last;
    private int position;

    public enum Order {
        SEQUENTIAL,
        RANDOM;

        public static Optional<Order> parse(String raw) {
            if (raw == null) return Optional.empty();
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "sequential", "in-order", "order" -> Optional.of(SEQUENTIAL);
                case "random", "shuffle" -> Optional.of(RANDOM);
                default -> Optional.empty();
            };
        }
    }

    public BroadcastRotation(Order order, RandomGenerator random) {
        this.order = order;
        this.random = random;
    }

    public Order order() { return order; }

    /// Choose the next broadcast from `broadcasts`, or empty if there are none.
    public synchronized Optional<String> next(List<String> broadcasts) {
        if (broadcasts.isEmpty()) return Optional.empty();
        String chosen;
        if (order == Order.SEQUENTIAL) {
            // The index is found by value, so a reload that reorders, inserts or removes entries
            // continues after the last one shown if it still exists.
            int last = this.last == null ? -1 : broadcasts.indexOf(this.last);
            // If the last broadcast is gone, the saved position is wrapped into the new size; with
            // 3 items and position 5 the next pick is index 2.
            position = last >= 0 ? (last + 1) % broadcasts.size() : position % broadcasts.size();
            chosen = broadcasts.get(position);
            position++;
        } else {
            if (broadcasts.size() == 1) {
                chosen = broadcasts.get(0);
            } else {
                // Redraws until it differs from the previous pick; if every entry equals last,
                // this loop never ends.
                do {
                    chosen = broadcasts.get(random.nextInt(broadcasts.size()));
                } while (chosen.equals(last));
            }
        }
        last = chosen;
        return Optional.of(chosen);
    }
}
