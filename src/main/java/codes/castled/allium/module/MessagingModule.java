/*
 * Sets up private messaging: it migrates ignore-list storage, starts an IgnoreService on its own
 * pool, then a MessagingService built on it, and finally registers the message, reply, ignore,
 * toggle, spy and sound commands, including an inline handler for the reply toggle. Whether the
 * preferences module is on is checked only once, for the startup log. Disabling stops messaging
 * before ignores, the reverse of the start order, and leaves both fields set.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.core.AbstractModule;

/**
 * Private messaging with a stored ignore list.
 *
 * <p>Messages and replies work without the preferences module; without it, nobody can turn
 * messages off.</p>
 */
public final class MessagingModule extends AbstractModule {

    private codes.castled.allium.messaging.IgnoreService ignores;
    private codes.castled.allium.messaging.MessagingService messaging;

    public MessagingModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "messaging";
    }

    @Override
    public void onEnable() {
        codes.castled.allium.messaging.IgnoreRepository repository =
            new codes.castled.allium.messaging.IgnoreRepository(
                plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            // A migration failure aborts the enable before any service or command exists.
            repository.migrate();
        } catch (java.sql.SQLException failure) {
            throw new IllegalStateException("ignore list storage is unavailable: " + failure.getMessage(),
                failure);
        }
        // The ignore service is enabled before the messaging service is built, because the
        // messaging service receives it at construction.
        ignores = new codes.castled.allium.messaging.IgnoreService(plugin, repository,
            plugin.getScheduler().boundedPool("Allium-Ignores", 1, 256));
        ignores.enable();
        messaging = new codes.castled.allium.messaging.MessagingService(plugin, ignores);
        messaging.enable();
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.MsgCommand(plugin, messaging));
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.ReplyCommand(messaging));
        // The reply toggle takes no arguments. Any argument shows the usage, and a sender who is
        // not a player, such as the console, gets PLAYER_ONLY instead of a toggle.
        plugin.getCommandManager().register(new SpecCommandHandler() {
            @Override
            public codes.castled.allium.command.spec.CommandSpec spec() {
                return codes.castled.allium.command.spec.CoreCommandSpecs.REPLY_TOGGLE;
            }

            @Override
            public void execute(codes.castled.allium.command.BukkitCommandContext context) {
                if (context.args().length != 0) {
                    context.sendInvalidArgs(spec().selfUsage());
                } else if (context.sender() instanceof org.bukkit.entity.Player player) {
                    messaging.toggleReplyMode(player);
                } else {
                    plugin.getMessageManager().send(context.sender(),
                        codes.castled.allium.message.Messages.PLAYER_ONLY);
                }
            }
        });
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.IgnoreCommands.Ignore(plugin, messaging, ignores));
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.IgnoreCommands.Unignore(plugin, ignores));
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.MsgToggleCommand(plugin, messaging));
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.SocialSpyCommand(plugin));
        plugin.getCommandManager().register(
            new codes.castled.allium.command.messaging.MessageSoundsCommand(plugin));
        plugin.logger().info("Private messaging enabled: /msg, /reply, /ignore, /unignore, /msgtoggle, /messagesounds, /socialspy"
            + (messagingPreferences()
                ? "." : "; the preferences module is off, so nobody can turn messages off."));
    }

    /**
     * Reads the preferences module's enabled state at call time. Here it only picks the wording of
     * the startup log.
     */
    private boolean messagingPreferences() {
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule prefs
            && prefs.isEnabled();
    }

    @Override
    public void onDisable() {
        // Each null check covers a failed enable that never created the service.
        if (messaging != null) {
            messaging.disable();
        }
        if (ignores != null) {
            ignores.disable();
        }
    }

    /**
     * Returns the instance even after disable, since the field is not cleared; the mail module
     * takes its notifications from here.
     */
    public codes.castled.allium.messaging.MessagingService messaging() {
        return messaging;
    }

    public codes.castled.allium.messaging.IgnoreService ignores() {
        return ignores;
    }
}
