package codes.castled.allium.messaging;

import codes.castled.allium.message.Messages;
import codes.castled.allium.text.FormattedText;

import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/**
 * Delivers system notifications. Callers provide only a message key, placeholder values, an optional
 * prepared body and the kind of sound to play.
 */
public interface NotificationService {

    void send(CommandSender recipient, Notification notification);

    record Notification(Messages message,
                        Map<String, String> placeholders,
                        @Nullable FormattedText body,
                        Sound sound) {
        /**
         * The placeholders are copied into an immutable map, so later changes to the caller's map
         * don't affect the notification. Map.copyOf rejects null keys and values.
         */
        public Notification { Objects.requireNonNull(message, "message"); placeholders = Map.copyOf(placeholders); Objects.requireNonNull(sound, "sound"); }

        @Override
        public @Nullable FormattedText body() { return body; }
    }

    enum Sound { NONE, MESSAGE, SENT }
}
