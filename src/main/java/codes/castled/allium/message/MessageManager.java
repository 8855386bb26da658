/*
 * Turns Messages constants or LangMessage keys into delivered output: text is looked up through
 * LanguageManager, placeholders are substituted, then the result is parsed and sent as chat and
 * action bar, and any configured sound is played to players. Sounds pass through SoundLevels with
 * defaults read from the plugin config on each play, scaled by the recipient's preference when the
 * preferences module is enabled. Builder collects placeholder pairs and flattens them into the
 * varargs form the send methods take.
 */
package codes.castled.allium.message;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.sound.SoundLevels;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Resolves message keys, formats text, and sends to senders. */
public final class MessageManager {

    private final PluginStart plugin;
    private final LanguageManager langManager;
    /**
     * Shared by level, config and invalid-id warnings; keys carry a "level:" or "config:" prefix
     * or the bare id, so each distinct problem is logged once without one kind hiding another.
     */
    private final Set<String> warnedSoundIds = ConcurrentHashMap.newKeySet();

    public MessageManager(PluginStart plugin, LanguageManager langManager) {
        this.plugin = plugin;
        this.langManager = langManager;
    }

    /**
     * Chat and action bar are independent, so an entry may produce either, both or neither, and
     * the sound still plays for players when both are empty.
     */
    public void send(CommandSender sender, Messages message, String... replacements) {
        String text = resolve(message, replacements);
        if (!text.isEmpty()) {
            FormattedText formatted = TextFormatter.parse(text);
            TextSender.send(sender, formatted);
        }
        String actionBar = resolveActionBar(message, replacements);
        if (!actionBar.isEmpty()) TextSender.sendActionBar(sender, TextFormatter.parse(actionBar));
        if (sender instanceof Player player) playSoundIfPresent(player, message);
    }

    /** Sends only the localized action-bar part of a message. */
    public boolean sendActionBarUpdate(Player player, Messages message, String... replacements) {
        // Returns false without sending when the resolved bar is empty, letting callers tell
        // whether the message has a bar; no chat or sound is produced.
        String actionBar = resolveActionBar(message, replacements);
        if (actionBar.isEmpty()) return false;
        TextSender.sendActionBar(player, TextFormatter.parse(actionBar));
        return true;
    }

    /** Clears the action bar only if this message defines one. */
    public void clearActionBarIfPresent(Player player, Messages message) {
        // The raw bar is read without substitution, since only its presence matters.
        String raw = langManager.getActionBar(message);
        if (raw != null && !raw.isEmpty()) TextSender.clearActionBar(player);
    }

    public void send(CommandSender sender, LangMessage message, String... replacements) {
        // A LangMessage whose key equals its constant's key is delegated to the Messages overload;
        // otherwise the custom key is looked up with the constant's default as the last fallback.
        if (message.key().equals(message.fallback().getKey())) {
            send(sender, message.fallback(), replacements);
            return;
        }
        String text = resolve(message, replacements);
        if (!text.isEmpty()) {
            FormattedText formatted = TextFormatter.parse(text);
            TextSender.send(sender, formatted);
        }
        String actionBar = resolveActionBar(message, replacements);
        if (!actionBar.isEmpty()) TextSender.sendActionBar(sender, TextFormatter.parse(actionBar));
        if (sender instanceof Player player) {
            // The sound comes from the custom key alone; the constant's own sound is not used as a
            // fallback.
            MessageSoundSpec spec = langManager.getSound(message.key());
            if (spec != null) playMessageSound(player, spec);
        }
    }

    public void sendByKey(CommandSender sender, String key, String... replacements) {
        Messages message = Messages.fromKey(key);
        // When fromKey yields null, nothing is sent.
        if (message != null) send(sender, message, replacements);
    }

    public void broadcast(Messages message, String... replacements) {
        // Text is resolved and parsed once and reused for every online player; the console gets a
        // plain-text copy of the chat line, or of the bar when there is no chat line, and never a
        // sound.
        String text = resolve(message, replacements);
        FormattedText formatted = text.isEmpty() ? FormattedText.EMPTY : TextFormatter.parse(text);
        String actionBar = resolveActionBar(message, replacements);
        FormattedText formattedBar = actionBar.isEmpty() ? FormattedText.EMPTY : TextFormatter.parse(actionBar);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!formatted.isEmpty()) TextSender.send(player, formatted);
            if (!formattedBar.isEmpty()) TextSender.sendActionBar(player, formattedBar);
            playSoundIfPresent(player, message);
        }
        if (!formatted.isEmpty()) plugin.getServer().getConsoleSender().sendMessage(formatted.toPlainText());
        else if (!formattedBar.isEmpty()) plugin.getServer().getConsoleSender().sendMessage(formattedBar.toPlainText());
    }

    public void sendToPlayer(Player player, Messages message, String... replacements) {
        send(player, message, replacements);
    }

    public String resolve(Messages message, String... replacements) {
        String text = langManager.get(message);
        return formatResolved(text, replacements);
    }

    public String resolve(LangMessage message, String... replacements) {
        if (message.key().equals(message.fallback().getKey())) return resolve(message.fallback(), replacements);
        String text = langManager.get(message.key(), message.fallback().getDefault());
        return formatResolved(text, replacements);
    }

    public String resolveActionBar(Messages message, String... replacements) {
        String bar = langManager.getActionBar(message);
        return bar == null ? "" : formatResolved(bar, replacements);
    }

    public String resolveActionBar(LangMessage message, String... replacements) {
        if (message.key().equals(message.fallback().getKey())) return resolveActionBar(message.fallback(), replacements);
        String bar = langManager.getActionBar(message.key(), message.fallback().getDefault());
        return bar == null ? "" : formatResolved(bar, replacements);
    }

    /**
     * {prefix} and {version} are substituted before the caller's pairs, so those tokens inside a
     * replacement value stay literal. Pairs are applied in order with plain String.replace, and an
     * odd-length array skips all of them, e.g. ("{player}", "p1", "{x}") leaves {player}
     * untouched.
     */
    private String formatResolved(String text, String... replacements) {
        if (text == null) return "";
        String prefix = langManager.get(Messages.PREFIX);
        if (prefix != null) text = text.replace("{prefix}", prefix);
        if (plugin.getDescription() != null && plugin.getDescription().getVersion() != null) {
            text = text.replace("{version}", plugin.getDescription().getVersion());
        }
        if (replacements.length % 2 == 0) {
            for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        }
        return text;
    }

    public static String colorize(String input) { return TextFormatter.toLegacy(input); }

    /** Plays the message's configured sound, if any. */
    public void playSoundIfPresent(Player player, Messages message) {
        MessageSoundSpec spec = langManager.getSound(message);
        if (spec != null) playMessageSound(player, spec);
    }

    /** Plays a message sound scaled by the player's message-sound volume. */
    public void playMessageSound(Player player, MessageSoundSpec spec) {
        if (player == null || spec == null) return;
        SoundLevels.Defaults defaults = soundDefaults(spec);
        double recipientVolume = playerMessageSoundVolume(player, defaults);
        // Stops before SoundLevels when the recipient volume is 0 or less, so a player whose
        // message-sound volume is 0 hears nothing.
        if (recipientVolume <= 0.0) return;
        SoundLevels.notification(recipientVolume, spec.volume(), spec.pitch(), defaults)
                .ifPresent(level -> play(player, spec, level));
    }

    /** Uses the player's preference when the preferences module is enabled, else the configured fallback. */
    private double playerMessageSoundVolume(Player player, SoundLevels.Defaults defaults) {
        // Without a module manager or an enabled preferences module the configured fallback volume
        // applies; with one, a player lacking effective preferences gets 0 and hears nothing.
        if (plugin.getModuleManager() == null
                || !(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences)
                || !preferences.isEnabled()) return defaults.messageFallbackVolume();
        UUID uuid = player.getUniqueId();
        if (uuid == null) return 0.0;
        return preferences.effective(uuid).map(EffectivePreferences::messageSoundVolume).orElse(0.0);
    }

    /** Plays a sound at message level, without a recipient volume. */
    public void playSound(Player player, MessageSoundSpec spec) {
        if (player == null || spec == null) return;
        SoundLevels.message(spec.volume(), spec.pitch(), soundDefaults(spec))
                .ifPresent(level -> play(player, spec, level));
    }

    /** Plays a sound scaled by the given recipient volume. */
    public void playNotificationSound(Player player, MessageSoundSpec spec, double recipientVolume) {
        if (player == null || spec == null) return;
        SoundLevels.notification(recipientVolume, spec.volume(), spec.pitch(), soundDefaults(spec))
                .ifPresent(level -> play(player, spec, level));
    }

    /** Warns once about invalid levels and reads the configured sound defaults. */
    private SoundLevels.Defaults soundDefaults(MessageSoundSpec spec) {
        // Config is read on every call, and the problem text is part of the warning key, so a
        // sound with two different faults warns once for each.
        String problem = SoundLevels.problem(spec.volume(), spec.pitch());
        if (problem != null && warnedSoundIds.add("level:" + spec.soundId() + ":" + problem))
            plugin.logger().warning("Message sound '" + spec.soundId() + "': " + problem
                    + "; the configured default is used instead.");
        FileConfiguration config = plugin.getConfig();
        return SoundSettings.read(config, warning -> { if (warnedSoundIds.add("config:" + warning)) plugin.logger().warning(warning); });
    }

    private void play(Player player, MessageSoundSpec spec, SoundLevels.Level level) {
        // Ids with a colon or dot are passed as lower-case sound keys; others are looked up as
        // upper-case Sound constant names, e.g. entity_experience_orb_pickup becomes
        // ENTITY_EXPERIENCE_ORB_PICKUP. An unknown name throws IllegalArgumentException, which is
        // caught and warned once per id, and a null location skips playback.
        float volume = level.volume(), pitch = level.pitch();
        Location loc = player.getLocation();
        if (loc == null) return;
        String soundId = spec.soundId();
        try {
            if (soundId.contains(":") || soundId.contains(".")) {
                player.playSound(loc, soundId.toLowerCase(Locale.ROOT), volume, pitch);
            } else {
                Sound bukkitSound = Sound.valueOf(soundId.toUpperCase(Locale.ROOT));
                player.playSound(loc, bukkitSound, volume, pitch);
            }
        } catch (IllegalArgumentException e) {
            if (warnedSoundIds.add(soundId)) plugin.logger().warning("Invalid message sound ID '" + soundId + "': " + e.getMessage());
        }
    }

    public Builder builder(Messages message) {
        return new Builder(message);
    }

    /**
     * Placeholders live in a map, so repeating one keeps only its last value, and pairs are
     * applied in the map's iteration order rather than call order.
     */
    public final class Builder {
        private final Messages message;
        private final Map<String, String> replacements = new HashMap<>();

        Builder(Messages message) {
            this.message = message;
        }

        public Builder replace(String placeholder, String value) {
            replacements.put(placeholder, value);
            return this;
        }

        public Builder player(Player player) {
            replacements.put("{player}", player.getName());
            return this;
        }

        public Builder state(boolean enabled) {
            replacements.put("{state}", enabled ? "&aenabled" : "&cdisabled");
            return this;
        }

        public void send(CommandSender sender) {
            // Flattens to key, value, key, value, so the array length is even and formatResolved
            // applies every pair.
            String[] flat = new String[replacements.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> e : replacements.entrySet()) {
                flat[i++] = e.getKey();
                flat[i++] = e.getValue();
            }
            MessageManager.this.send(sender, message, flat);
        }

        public void broadcast() {
            String[] flat = new String[replacements.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> e : replacements.entrySet()) {
                flat[i++] = e.getKey();
                flat[i++] = e.getValue();
            }
            MessageManager.this.broadcast(message, flat);
        }
    }
}
