package codes.castled.allium.preference;

/** A player's preferences where absent rows have taken configuration defaults. */
public record EffectivePreferences(
        boolean acceptMessages, boolean acceptPayments, boolean acceptTeleportRequests,
        double messageSoundVolume, boolean volumeOverridden, boolean socialSpy,
        boolean payConfirm, boolean tpAuto) {

    /** Six-argument shape with the pay-confirmation and tpauto toggles off. */
    public EffectivePreferences(
            boolean acceptMessages, boolean acceptPayments, boolean acceptTeleportRequests,
            double messageSoundVolume, boolean volumeOverridden, boolean socialSpy) {
        // Older call sites that predate the pay-confirmation and tpauto toggles still compile;
        // both are reported as off rather than taken from configuration.
        this(acceptMessages, acceptPayments, acceptTeleportRequests,
                messageSoundVolume, volumeOverridden, socialSpy, false, false);
    }

    /** Five-argument shape with social spy, pay-confirmation and tpauto all off. */
    public EffectivePreferences(
            boolean acceptMessages, boolean acceptPayments, boolean acceptTeleportRequests,
            double messageSoundVolume, boolean volumeOverridden) {
        // Also covers callers older than social spy, which is then reported as off as well.
        this(acceptMessages, acceptPayments, acceptTeleportRequests,
                messageSoundVolume, volumeOverridden, false, false, false);
    }
}
