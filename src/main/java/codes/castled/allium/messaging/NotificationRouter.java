/*
 * Turns one Notification into chat text and an optional sound for a single recipient. Placeholders
 * are flattened into the message manager's key/value arguments to resolve the template. A null
 * body parses the template itself, while a prepared body is spliced into its {message} slots by
 * UntrustedText.insert. Sound plays only for players, when the kind is not NONE and the language
 * manager has a sound for that key. Volume then comes from the enabled preferences module, or from
 * the configured fallback.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.MessageSoundSpec;
import codes.castled.allium.message.SoundSettings;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Renders notifications through the message manager and plays their sounds at the viewer's volume. */
public final class NotificationRouter implements NotificationService {

    private final PluginStart plugin;

    public NotificationRouter(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public void send(CommandSender recipient, Notification notification) {
        // Pairs are appended as adjacent key then value, so {"{sender}": "Alex"} becomes
        // ["{sender}", "Alex"]; pair order follows the copied map's iteration, which Map.copyOf
        // leaves unspecified.
        List<String> replacements = new ArrayList<>();
        notification.placeholders().forEach((key, value) -> {
            replacements.add(key);
            replacements.add(value);
        });
        String template = plugin.getMessageManager().resolve(
                notification.message(), replacements.toArray(String[]::new));
        // An operator-disabled format (empty string) suppresses the text; the sound still plays.
        if (!template.isEmpty()) {
            // User text arrives as already-styled glyphs and is inserted rather than reparsed, so
            // its markup is not read a second time.
            TextSender.sendLiteral(recipient, notification.body() == null
                    ? TextFormatter.parse(template)
                    : UntrustedText.insert(template, notification.body()));
        }
        if (!(recipient instanceof Player player)
                || notification.sound() == NotificationService.Sound.NONE) return;
        MessageSoundSpec sound = plugin.getLanguageManager().getSound(notification.message());
        if (sound == null) return;
        // With scale-sent-sound set to false (it defaults to true), the sent sound plays at its
        // own spec and ignores the viewer's volume.
        if (notification.sound() == NotificationService.Sound.SENT
                && !plugin.getConfig().getBoolean("sounds.messages.scale-sent-sound", true)) {
            plugin.getMessageManager().playSound(player, sound);
            return;
        }
        double volume;
        if (plugin.getModuleManager().getModule("preferences")
                instanceof PreferencesModule preferences && preferences.isEnabled()) {
            // A player with no effective preferences gets 0.0, which mutes the sound below.
            volume = preferences.effective(player.getUniqueId())
                    .map(EffectivePreferences::messageSoundVolume).orElse(0.0);
        } else {
            volume = SoundSettings.read(plugin.getConfig(), __ -> {})
                    .messageFallbackVolume();
        }
        // Zero or negative volume plays nothing.
        if (volume > 0.0) plugin.getMessageManager().playNotificationSound(player, sound, volume);
    }
}
