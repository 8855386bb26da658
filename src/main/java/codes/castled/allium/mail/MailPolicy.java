package codes.castled.allium.mail;

import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a mail from a sender may be delivered to a recipient. A mute always refuses a
 * player sender; the bypass permissions only overcome an ignore or a refusal to receive.
 */
public final class MailPolicy {

    /** Reach a recipient who has ignored the sender. */
    public static final String BYPASS_IGNORE = "allium.msg.bypass.ignore";

    /** Reach a recipient who refuses mail. */
    public static final String BYPASS_TOGGLE = "allium.msg.bypass.toggle";

    public enum Outcome {
        DELIVER, SENDER_MUTED, NOT_FOUND, SELF, CANNOT_RECEIVE,
        /** An answer needed for the decision was not known. */
        UNAVAILABLE
    }

    public enum Ignore { NO, YES, UNKNOWN }

    /** Whether the recipient accepts mail; {@code UNAVAILABLE} when that is not known. */
    public enum Acceptance { ACCEPTS, REFUSES, UNAVAILABLE }

    private MailPolicy() {}

    /** Decides as if the recipient accepts mail. */
    public static Outcome decide(@Nullable UUID sender, Predicate<String> senderHas, boolean senderMuted,
                                 @Nullable UUID recipient, Ignore ignore) {
        return decide(sender, senderHas, senderMuted, recipient, ignore, Acceptance.ACCEPTS);
    }

    public static Outcome decide(@Nullable UUID sender, Predicate<String> senderHas, boolean senderMuted,
                                 @Nullable UUID recipient, Ignore ignore, Acceptance acceptance) {
        // The mute check runs before every other check. A null sender is never treated as muted.
        if (senderMuted && sender != null) return Outcome.SENDER_MUTED;
        if (recipient == null) return Outcome.NOT_FOUND;
        // With a null sender, equals is false, so this outcome requires a player sender.
        if (recipient.equals(sender)) return Outcome.SELF;
        // Unknown acceptance ends the decision here, before any ignore check or bypass.
        if (acceptance == Acceptance.UNAVAILABLE) return Outcome.UNAVAILABLE;
        // Ignore state is only consulted for player senders.
        if (sender != null) {
            switch (ignore) {
                case YES -> {
                    if (!senderHas.test(BYPASS_IGNORE)) return Outcome.CANNOT_RECEIVE;
                }
                case UNKNOWN -> {
                    // With the bypass, an unknown ignore state does not block delivery.
                    if (!senderHas.test(BYPASS_IGNORE)) return Outcome.UNAVAILABLE;
                }
                case NO -> { }
            }
        }
        // The toggle bypass is tested through the predicate even when the sender is null.
        return acceptance == Acceptance.REFUSES && !senderHas.test(BYPASS_TOGGLE)
                ? Outcome.CANNOT_RECEIVE : Outcome.DELIVER;
    }
}
