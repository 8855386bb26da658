/*
 * Sets or flips whether a player accepts private messages, either for the sender or for a named
 * online target. Naming a target needs the spec's others permission. The command only runs while
 * the "preferences" module exists and is enabled. It reads the target's effective preferences and
 * submits a change through the module's sessions only when the wanted value differs. It then
 * confirms to the sender, and also to the target when the target is someone else.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class MsgToggleCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final MessagingService messaging;

    public MsgToggleCommand(PluginStart plugin, MessagingService messaging) {
        this.plugin = plugin;
        this.messaging = messaging;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MSGTOGGLE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The pattern match both checks the module's type and binds it as preferences. A missing
        // module, a module of another type, or a disabled module all give the same disabled
        // message.
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences)
                || !preferences.isEnabled()) {
            plugin.getMessageManager().send(sender, Messages.MSGTOGGLE_DISABLED);
            return;
        }
        Boolean state = null;
        String targetName = null;
        // With one argument, "on" or "off" (any case) sets the sender's own value. Any other word
        // is taken as a player name with state left null, which means flip. For example,
        // "/msgtoggle Steve" flips Steve's setting.
        if (args.length == 1) {
            state = parseState(args[0]);
            if (state == null) {
                targetName = args[0];
            }
        } else if (args.length == 2) {
            state = parseState(args[0]);
            if (state == null) {
                context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
                return;
            }
            targetName = args[1];
        } else if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        Player target;
        if (targetName == null) {
            // Only a player can be its own target, so console must name someone.
            if (!(sender instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
        } else {
            if (!sender.hasPermission(spec().othersPermission())) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "msgtoggle for others");
                return;
            }
            target = messaging.find(sender, targetName);
            // A player the sender cannot see gets the same not-found reply as an absent one.
            if (target == null || !messaging.visibleTo(sender, target)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(targetName));
                return;
            }
        }
        EffectivePreferences current = preferences.effective(target.getUniqueId()).orElse(null);
        if (current == null) {
            plugin.getMessageManager().send(sender, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        // An explicit state wins; otherwise the current value is inverted. For example, current
        // true with no state gives false.
        boolean accept = state != null ? state : !current.acceptMessages();
        // The write is skipped when nothing would change, but the confirmation below is still
        // sent.
        if (accept != current.acceptMessages()) {
            preferences.sessions().change(target.getUniqueId(), PreferenceChange.set(PreferenceKey.ACCEPT_MESSAGES, accept));
        }
        if (target.equals(sender)) {
            plugin.getMessageManager().send(sender, accept ? Messages.MSGTOGGLE_ON : Messages.MSGTOGGLE_OFF);
        } else {
            plugin.getMessageManager().send(sender, accept ? Messages.MSGTOGGLE_OTHER_ON : Messages.MSGTOGGLE_OTHER_OFF, "{player}", target.getName());
            plugin.getMessageManager().send(target, accept ? Messages.MSGTOGGLE_ON : Messages.MSGTOGGLE_OFF);
        }
    }

    @Nullable
    private static Boolean parseState(String raw) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so "ON" always
        // matches "on".
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "on" -> Boolean.TRUE;
            case "off" -> Boolean.FALSE;
            default -> null;
        };
    }
}
