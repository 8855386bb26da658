/*
 * Delivers FormattedText to a command sender. It prefers AdventureTextBridge when Adventure
 * classes were found at class load, and otherwise falls back to Bungee chat components or plain
 * strings. Each send method returns quietly on null or empty input and tries the bridge first;
 * either a false return or a Throwable from the bridge sends it to the fallback.
 */
package codes.castled.allium.text;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TextSender {

    /**
     * Computed once during class initialization and never checked again.
     */
    private static final boolean ADVENTURE_AVAILABLE = detectAdventure();

    private TextSender() {
    }

    public static boolean isAdventureAvailable() {
        return ADVENTURE_AVAILABLE;
    }

    public static void send(final CommandSender sender, final String rawMessage) {
        if (sender == null || rawMessage == null || rawMessage.isEmpty()) return;
        // Parsed with no root color source, so untagged text has no color.
        send(sender, TextFormatter.parse(rawMessage));
    }

    public static void send(final CommandSender sender, final FormattedText formatted) {
        if (sender == null || formatted == null || formatted.isEmpty()) return;

        if (ADVENTURE_AVAILABLE) {
            try {
                // Catching Throwable also covers linkage errors raised at call time, so the legacy
                // string stays the final path.
                if (AdventureTextBridge.trySend(sender, formatted)) return;
            } catch (Throwable ignored) {
            }
        }

        sender.sendMessage(formatted.toLegacy());
    }

    public static void sendLiteral(final CommandSender sender, final FormattedText formatted) {
        if (sender == null || formatted == null || formatted.isEmpty()) return;

        if (ADVENTURE_AVAILABLE) {
            try {
                if (AdventureTextBridge.trySend(sender, formatted)) return;
            } catch (Throwable ignored) {
            }
        }

        // Literal sends never go through legacy codes: players get components, while other senders
        // get plain text with the styling dropped.
        if (sender instanceof Player player) {
            player.spigot().sendMessage(SpigotComponents.of(formatted));
        } else {
            sender.sendMessage(formatted.toPlainText());
        }
    }

    public static void sendActionBar(final CommandSender sender, final FormattedText formatted) {
        if (sender == null || formatted == null || formatted.isEmpty()) return;

        // Non-players have no action bar, so they get the plain text as an ordinary message.
        if (sender instanceof Player player) {
            if (ADVENTURE_AVAILABLE) {
                try {
                    if (AdventureTextBridge.trySendActionBar(player, formatted)) return;
                } catch (Throwable ignored) {
                }
            }

            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, SpigotComponents.of(formatted));
        } else {
            sender.sendMessage(formatted.toPlainText());
        }
    }

    public static void clearActionBar(final Player player) {
        if (player == null) return;

        if (ADVENTURE_AVAILABLE) {
            try {
                // Clearing sends an empty action bar, either through the bridge with EMPTY or as
                // an empty TextComponent.
                if (AdventureTextBridge.trySendActionBar(player, FormattedText.EMPTY)) return;
            } catch (Throwable ignored) {
            }
        }

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
    }

    /**
     * Only class presence is checked, and any Throwable from loading, not just
     * ClassNotFoundException, means Adventure is unavailable.
     */
    private static boolean detectAdventure() {
        try {
            Class.forName("net.kyori.adventure.audience.Audience");
            Class.forName("net.kyori.adventure.text.Component");
            return CommandSender.class.getInterfaces().length >= 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
