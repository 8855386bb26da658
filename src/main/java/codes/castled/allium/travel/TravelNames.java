/*
 * Checks that a destination name has 1 to 32 ASCII letters, digits, underscores or hyphens, and
 * returns it lowercased.
 */
package codes.castled.allium.travel;

import java.util.Locale;

/** Validates case-insensitive names for travel destinations. */
public final class TravelNames {

    public static final int MAX_LENGTH = 32;

    private TravelNames() {}

    public static String normalize(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("name must be 1..32 ASCII letters, digits, underscores or hyphens");
        }
        // Locale.ROOT makes "Home" and "HOME" the same key.
        return name.toLowerCase(Locale.ROOT);
    }
}
