package codes.castled.allium.messaging;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a direct message may be delivered, as a pure function of the facts a dispatch
 * gathered — no server, no database.
 *
 * <h2>Vanish, for game-side code</h2>
 *
 * <p>A {@link Recipient} marked {@code hiddenFromSender} is reported {@link Outcome#NOT_FOUND}
 * exactly as an absent one is, unless the sender may see vanished players.
 */
public final class MessagePolicy {
    public static final String BYPASS_TOGGLE = "allium.msg.bypass.toggle";
    public static final String BYPASS_IGNORE = "allium.msg.bypass.ignore";
    public static final String SEE_VANISHED = "allium.vanish.see";

    public enum Outcome {
        DELIVER,
        SENDER_MUTED,
        /** Offline, or hidden from a sender who cannot see vanished players. */
        NOT_FOUND,
        SELF,
        /** The recipient declined messages, or has ignored this sender. */
        CANNOT_RECEIVE,
        /** The recipient's ignore list or message setting is not available. */
        UNAVAILABLE
    }

    public enum Acceptance { ACCEPTS, REFUSES, UNAVAILABLE }

    public enum Ignore { NO, YES, UNKNOWN }

    public record Sender(@Nullable UUID id, Predicate<String> permission, boolean muted) {
        public Sender {
            Objects.requireNonNull(permission, "permission");
        }

        public boolean console() { return id == null; }
    }

    public record Recipient(@Nullable UUID id, boolean online, boolean hiddenFromSender, Acceptance acceptance,
                            Ignore ignoresSender) {}

    private MessagePolicy() {}

    public static Outcome decide(Sender sender, Recipient recipient) {
        // The console is never muted, even if flagged muted.
        if (sender.muted() && !sender.console()) return Outcome.SENDER_MUTED;
        if (!recipient.online()) return Outcome.NOT_FOUND;
        // A hidden player may still be messaged by someone allowed to see them.
        if (recipient.hiddenFromSender() && !sender.permission().test(SEE_VANISHED)) return Outcome.NOT_FOUND;
        // Checked before the ignore and toggle checks below.
        if (recipient.id() != null && recipient.id().equals(sender.id())) return Outcome.SELF;

        // The console cannot be ignored. An ignore, or an ignore list not yet loaded, refuses
        // unless the sender may bypass ignores.
        if (!sender.console()) switch (recipient.ignoresSender()) {
            case YES -> {
                if (!sender.permission().test(BYPASS_IGNORE)) return Outcome.CANNOT_RECEIVE;
            }
            case UNKNOWN -> {
                // An unknown ignore list refuses unless the sender has the bypass permission,
                // since it might hold an ignore.
                if (!sender.permission().test(BYPASS_IGNORE)) return Outcome.UNAVAILABLE;
            }
            case NO -> { }
        }

        return switch (recipient.acceptance()) {
            case ACCEPTS -> Outcome.DELIVER;
            // The toggle bypass applies only to the message setting; an ignore was already checked
            // above with its own permission.
            case REFUSES -> sender.permission().test(BYPASS_TOGGLE) ? Outcome.DELIVER : Outcome.CANNOT_RECEIVE;
            // An unavailable setting refuses even senders who hold the toggle bypass.
            case UNAVAILABLE -> Outcome.UNAVAILABLE;
        };
    }
}
