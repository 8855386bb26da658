/*
 * Holds the values stored for one uuid, each null until set, plus a version number. with() lays a
 * change's entries over a row without touching the version, which is how PreferenceSessions shows
 * in-flight changes on top of a confirmed row. effective() turns the nulls into defaults at each
 * call, so the stored values and the defaults stay apart. The shorter constructors pass null for
 * the fields they omit, so those fields read as never set.
 */
package codes.castled.allium.preference;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What is actually stored against a uuid. {@code null} means "never set", and
 * readers fall back to the matching {@link PreferenceDefaults} field, so the
 * defaults can change without touching stored rows.
 * {@code messageSoundRestore} is the volume an unmute puts back.
 */
public record StoredPreferences(
    UUID uuid,
    @Nullable Boolean acceptMessages,
    @Nullable Boolean acceptPayments,
    @Nullable Boolean acceptTeleportRequests,
    @Nullable Double messageSoundVolume,
    @Nullable Double messageSoundRestore,
    @Nullable Boolean socialSpy,
    @Nullable Boolean payConfirm,
    @Nullable Boolean tpAuto,
    long version
) {

    public StoredPreferences {
        // uuid is the only component that must be present: every preference value may be null, and
        // version is a primitive.
        Objects.requireNonNull(uuid, "uuid");
    }

    /** Without pay-confirm and tp-auto. */
    public StoredPreferences(
        UUID uuid,
        @Nullable Boolean acceptMessages,
        @Nullable Boolean acceptPayments,
        @Nullable Boolean acceptTeleportRequests,
        @Nullable Double messageSoundVolume,
        @Nullable Double messageSoundRestore,
        @Nullable Boolean socialSpy,
        long version
    ) {
        // The two trailing nulls leave payConfirm and tpAuto unset, so effective() reports both as
        // false.
        this(uuid, acceptMessages, acceptPayments, acceptTeleportRequests,
            messageSoundVolume, messageSoundRestore, socialSpy, null, null, version);
    }

    /** Without social-spy, pay-confirm and tp-auto. */
    public StoredPreferences(
        UUID uuid,
        Boolean acceptMessages,
        Boolean acceptPayments,
        Boolean acceptTeleportRequests,
        Double messageSoundVolume,
        Double messageSoundRestore,
        long version
    ) {
        // socialSpy, payConfirm and tpAuto all start null here.
        this(
            uuid,
            acceptMessages,
            acceptPayments,
            acceptTeleportRequests,
            messageSoundVolume,
            messageSoundRestore,
            null,
            null,
            null,
            version
        );
    }

    /** A record that has set nothing. */
    public static StoredPreferences empty(UUID uuid) {
        // Version 0 lets Session.confirm replace this placeholder with any stored row whose
        // version is zero or more.
        return new StoredPreferences(uuid, null, null, null, null, null, null, null, null, 0L);
    }

    public @Nullable Object get(PreferenceKey key) {
        // As a switch expression over an enum with no default, it must be exhaustive: a new
        // PreferenceKey constant will not compile until it gets a case here.
        return switch (key) {
            case ACCEPT_MESSAGES -> acceptMessages;
            case ACCEPT_PAYMENTS -> acceptPayments;
            case ACCEPT_TELEPORT_REQUESTS -> acceptTeleportRequests;
            case MESSAGE_SOUND_VOLUME -> messageSoundVolume;
            case MESSAGE_SOUND_RESTORE -> messageSoundRestore;
            case SOCIAL_SPY -> socialSpy;
            case PAY_CONFIRM -> payConfirm;
            case TP_AUTO -> tpAuto;
        };
    }

    /**
     * Applies a change's entries on top of these values, keeping the same
     * version; assigning versions is left to the store.
     */
    public StoredPreferences with(PreferenceChange change) {
        @Nullable Boolean spy = socialSpy;
        @Nullable Boolean messages = acceptMessages;
        @Nullable Boolean payments = acceptPayments;
        @Nullable Boolean teleports = acceptTeleportRequests;
        @Nullable Boolean confirm = payConfirm;
        @Nullable Boolean autoTp = tpAuto;
        @Nullable Double volume = messageSoundVolume;
        @Nullable Double restore = messageSoundRestore;

        // An absent key leaves its field as it is, while a key mapped to Optional.empty() clears
        // the field to null. For example, {ACCEPT_MESSAGES: empty} on a row holding false gives
        // null, and effective() then falls back to defaults.acceptMessages().
        for (Map.Entry<PreferenceKey, Optional<Object>> e : change.entries().entrySet()) {
            @Nullable Object value = e.getValue().orElse(null);
            // Each cast assumes the value matches its key's type; a mismatched value throws
            // ClassCastException here.
            switch (e.getKey()) {
                case ACCEPT_MESSAGES -> messages = (Boolean) value;
                case ACCEPT_PAYMENTS -> payments = (Boolean) value;
                case ACCEPT_TELEPORT_REQUESTS -> teleports = (Boolean) value;
                case MESSAGE_SOUND_VOLUME -> volume = (Double) value;
                case MESSAGE_SOUND_RESTORE -> restore = (Double) value;
                case SOCIAL_SPY -> spy = (Boolean) value;
                case PAY_CONFIRM -> confirm = (Boolean) value;
                case TP_AUTO -> autoTp = (Boolean) value;
            }
        }

        // The version is carried over unchanged, so a row built this way never outranks the stored
        // row it came from in Session.confirm.
        return new StoredPreferences(
            uuid,
            messages,
            payments,
            teleports,
            volume,
            restore,
            spy,
            confirm,
            autoTp,
            version
        );
    }

    public EffectivePreferences effective(PreferenceDefaults defaults) {
        // The volume is resolved on its own line because whether it was null is passed as a
        // separate flag below.
        double volume = messageSoundVolume != null ? messageSoundVolume : defaults.messageSoundVolume();

        // The last three flags have no default to fall back to, so null reads as false.
        return new EffectivePreferences(
            acceptMessages != null ? acceptMessages : defaults.acceptMessages(),
            acceptPayments != null ? acceptPayments : defaults.acceptPayments(),
            acceptTeleportRequests != null ? acceptTeleportRequests : defaults.acceptTeleportRequests(),
            volume,
            messageSoundVolume != null,
            Boolean.TRUE.equals(socialSpy),
            Boolean.TRUE.equals(payConfirm),
            Boolean.TRUE.equals(tpAuto)
        );
    }

    /**
     * These accessors return the raw stored value, null when never set, unlike the resolved values
     * from effective().
     */
    public @Nullable Boolean acceptMessages() {
        return acceptMessages;
    }

    public @Nullable Boolean acceptPayments() {
        return acceptPayments;
    }

    public @Nullable Boolean acceptTeleportRequests() {
        return acceptTeleportRequests;
    }

    public @Nullable Double messageSoundVolume() {
        return messageSoundVolume;
    }

    public @Nullable Double messageSoundRestore() {
        return messageSoundRestore;
    }

    public @Nullable Boolean socialSpy() {
        return socialSpy;
    }

    public @Nullable Boolean payConfirm() {
        return payConfirm;
    }

    public @Nullable Boolean tpAuto() {
        return tpAuto;
    }
}
