/*
 * Player-only control of the private-message sound volume. It first requires an enabled
 * preferences module and a loaded session view with stored and effective preferences. With no
 * action it reports the current state through status. Otherwise MessageSoundRules computes a
 * PreferenceChange from the stored state, change applies it through the session, and a reply
 * follows. Volumes in replies go through format and echoed input through shown.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.MessageSoundRules;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceDefaults;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.preference.StoredPreferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.OptionalDouble;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /messagesounds} /{@code /mfx} — the player-only control of the
 * private-message sound volume. The state follows {@link MessageSoundRules}:
 * an explicit override plus a one-step restore.
 *
 * <p>State is read and changed through the login session model
 * ({@link PreferenceSessions}).
 */
public final class MessageSoundsCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public MessageSoundsCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MESSAGESOUNDS;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        // The module is looked up by name; if it is missing, of another type or disabled, the
        // player gets the sounds-disabled reply.
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences)
                || !preferences.isEnabled()) {
            plugin.getMessageManager().send(sender, Messages.SOUNDS_DISABLED);
            return;
        }

        java.util.Optional<PreferenceSessions.View> found = preferences.sessions().view(player.getUniqueId());
        PreferenceSessions.View view = found.orElse(null);
        StoredPreferences stored = view == null ? null : view.stored();
        // Both the stored preferences and the effective view are needed: status reads the
        // effective volume, and the rules read the stored override and restore.
        if (stored == null || view.effective() == null) {
            // No loaded session or no effective view.
            plugin.getMessageManager().send(sender, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
            return;
        }
        PreferenceDefaults defaults = preferences.defaults();
        String[] args = context.args();
        // An empty action stands for the plain command and shows the status.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (action) {
            case "" -> status(player, stored, view.effective().messageSoundVolume(), defaults);
            case "toggle" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs("/mfx toggle");
                    return;
                }
                // The change and the outcome are computed together from the stored state and
                // defaults; the change is applied before the reply is sent.
                MessageSoundRules.Toggle toggle = MessageSoundRules.toggle(stored, defaults);
                change(player, toggle.change());
                switch (toggle.outcome()) {
                    case MUTED -> plugin.getMessageManager().send(sender, Messages.SOUNDS_MUTED);
                    case RESTORED -> plugin.getMessageManager().send(sender, Messages.SOUNDS_RESTORED,
                            "{volume}", format(toggle.volume()));
                    case FALLBACK -> plugin.getMessageManager().send(sender, Messages.SOUNDS_FALLBACK,
                            "{volume}", format(toggle.volume()));
                    case FALLBACK_SILENT -> plugin.getMessageManager().send(sender, Messages.SOUNDS_FALLBACK_SILENT);
                    // Any other outcome sends no reply.
                    default -> {
                    }
                }
            }
            case "volume" -> {
                if (args.length != 2) {
                    context.sendInvalidArgs("/mfx volume <0-1>");
                    return;
                }
                OptionalDouble volume = MessageSoundRules.parseVolume(args[1]);
                if (volume.isEmpty()) {
                    // The invalid input is echoed only through shown.
                    plugin.getMessageManager().send(sender, Messages.SOUNDS_VOLUME_INVALID, "{input}", shown(args[1]));
                    return;
                }
                change(player, MessageSoundRules.setVolume(stored, volume.getAsDouble()));
                // A volume of exactly 0 gets the muted reply instead of "volume set to 0".
                if (volume.getAsDouble() == 0.0D) {
                    plugin.getMessageManager().send(sender, Messages.SOUNDS_MUTED);
                } else {
                    plugin.getMessageManager().send(sender, Messages.SOUNDS_VOLUME_SET, "{volume}", format(volume.getAsDouble()));
                }
            }
            case "reset" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs("/mfx reset");
                    return;
                }
                change(player, MessageSoundRules.reset());
                // The reply shows the default volume, the value the reset falls back to.
                plugin.getMessageManager().send(sender, Messages.SOUNDS_RESET, "{volume}",
                        format(defaults.messageSoundVolume()));
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    private void status(Player player, StoredPreferences stored, double effective, PreferenceDefaults defaults) {
        Double override = stored.messageSoundVolume();
        Double restore = stored.messageSoundRestore();
        // Muted with an override shows the volume a toggle would bring back: the restore value if
        // positive, else the default. Example: override 0 and restore 0.4 show 0.4; override 0
        // with no restore and default 0.7 show 0.7. A non-positive effective volume without an
        // override takes the default branch.
        if (effective <= 0.0D && override != null) {
            double back = restore != null && restore.doubleValue() > 0.0D
                    ? restore.doubleValue() : defaults.messageSoundVolume();
            plugin.getMessageManager().send(player, Messages.SOUNDS_STATUS_MUTED, "{volume}", format(back));
        } else if (override != null) {
            plugin.getMessageManager().send(player, Messages.SOUNDS_STATUS_OVERRIDE, "{volume}", format(effective));
        } else {
            plugin.getMessageManager().send(player, Messages.SOUNDS_STATUS_DEFAULT, "{volume}", format(effective));
        }
        // The usage line follows every status reply.
        plugin.getMessageManager().send(player, Messages.SOUNDS_USAGE);
    }

    /** Applies a change through the preference session system. */
    private void change(Player player, PreferenceChange change) {
        // Looks the module up again instead of taking it from execute; if it is not a
        // PreferencesModule, nothing is applied.
        if (plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences) {
            preferences.sessions().change(player.getUniqueId(), change);
        }
    }

    /** Shortest stable decimal — no locale separators, no float noise. */
    static String format(double volume) {
        // Rounds half-up to three places, strips trailing zeros and prints without exponent.
        // 0.1+0.2 (0.30000000000000004) gives "0.3", 1.0 gives "1" and 0.0005 gives "0.001".
        return BigDecimal.valueOf(volume)
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /** Echo input defensively: letters, digits and {@code . + -} only, at most 16 of them. */
    static String shown(String raw) {
        // Example: "0,5abc!" becomes "05abc"; a longer result keeps its first 16 characters
        // followed by an ellipsis.
        String kept = raw.replaceAll("[^A-Za-z0-9.+\\-]", "");
        return kept.length() > 16 ? kept.substring(0, 16) + "…" : kept;
    }
}
