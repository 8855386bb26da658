package codes.castled.allium.api;

import java.util.Map;

import org.bukkit.command.CommandSender;

/// The sub-API for addon messaging, reached through [AddonConnection#text()].
public interface AddonText {
    /// Format the message `key` with `placeholders` and send it to `recipient`.
    void send(CommandSender recipient, String key, Map<String, String> placeholders);

    /// [AddonText#send(CommandSender, String, Map)] with no placeholders.
    void send(CommandSender recipient, String key);

    /// Render `message` to legacy-formatted text.
    String legacy(String message);
}
