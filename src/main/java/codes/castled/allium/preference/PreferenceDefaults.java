/*
 * Holds the defaults that fill absent preference columns, rejecting at construction a message
 * sound volume that is NaN, infinite or outside 0 to 1.
 */
package codes.castled.allium.preference;

/** Configured defaults for absent preference rows. */
public record PreferenceDefaults(
        boolean acceptMessages, boolean acceptPayments, boolean acceptTeleportRequests,
        double messageSoundVolume
) {
    public PreferenceDefaults {
        if (!Double.isFinite(messageSoundVolume) || messageSoundVolume < 0 || messageSoundVolume > 1) {
            throw new IllegalArgumentException("the default message sound volume must be from 0 to 1");
        }
    }
}
