/*
 * Maps a disarmer's charge record to one of five display states, each carrying a lowercase key for
 * lookups.
 */
package codes.castled.allium.tool.disarmer;

public enum DisarmerVisualState {
    FULL("full"),
    TWO_THIRDS("two_thirds"),
    ONE_THIRD("one_third"),
    EMPTY("empty"),
    BROKEN("broken");

    private final String key;

    DisarmerVisualState(String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    /**
     * Checks run in order, so a broken tool shows BROKEN whatever its count; with max 4, two
     * charges give thirds 2 (TWO_THIRDS) and one gives 1 (ONE_THIRD).
     */
    public static DisarmerVisualState of(DisarmerCharges charges, int maxCharges) {
        if (charges.broken()) return BROKEN;
        if (charges.charges() <= 0) return EMPTY;
        if (charges.charges() >= maxCharges) return FULL;
        // Rounds to the nearest third: half or more of max → TWO_THIRDS; below half → ONE_THIRD.
        long thirds = Math.round((3.0 * charges.charges()) / maxCharges);
        return thirds >= 2 ? TWO_THIRDS : ONE_THIRD;
    }
}
