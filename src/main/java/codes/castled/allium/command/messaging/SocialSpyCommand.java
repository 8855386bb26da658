/*
 * Sets or flips a player's social spy preference, stored through the preferences module. Only
 * players may use it. The argument form is checked before the module is looked up. The change is
 * saved asynchronously, and the confirmation is sent at once, without waiting for the save.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;

import org.bukkit.entity.Player;

public final class SocialSpyCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public SocialSpyCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SOCIALSPY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // Console gets the usage text, since only a player has preferences to change.
        if (!(context.sender() instanceof Player player)) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Accepts no argument or exactly one "on"/"off" in any case; anything else is a usage
        // error.
        if (args.length > 1 || args.length == 1 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off")) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences)
                || !preferences.isEnabled()) {
            plugin.getMessageManager().send(player, Messages.SOCIALSPY_DISABLED);
            return;
        }
        EffectivePreferences current = preferences.effective(player.getUniqueId()).orElse(null);
        if (current == null) {
            plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
            return;
        }
        // No argument flips the current value. Otherwise "on" gives true, and the only remaining
        // valid word, "off", gives false.
        boolean enabled = args.length == 0 ? !current.socialSpy() : args[0].equalsIgnoreCase("on");
        if (enabled != current.socialSpy()) {
            // The change only happens when the value differs, and its returned future is watched
            // just for failure.
            preferences.sessions().change(player.getUniqueId(), PreferenceChange.set(PreferenceKey.SOCIAL_SPY, enabled))
                    .whenComplete((row, error) -> {
                        if (error != null) {
                            // The completion may run off the server thread, so the failure notice
                            // is scheduled back onto it. It is skipped if the player has logged
                            // off by then.
                            this.plugin.getScheduler().runOnServer(() -> {
                                if (player.isOnline()) {
                                    this.plugin.getMessageManager().send(player, Messages.SOCIALSPY_SAVE_FAILED);
                                }
                            });
                        }
                    });
        }
        // This is sent before the save finishes, so a save-failed message can follow a success
        // message.
        plugin.getMessageManager().send(player, enabled ? Messages.SOCIALSPY_ON : Messages.SOCIALSPY_OFF);
    }
}
