/*
 * Lifts a player's mute through the moderation service. The name is resolved through the service,
 * and any further words become the reason. An unknown name gives a not-found message echoing a
 * safe form of the input.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.naming.NameCache;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.command.CommandSender;

public final class UnmuteCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final ModerationService moderation;

    public UnmuteCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.UNMUTE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // A target name is required; with no arguments, usage is shown.
        if (args.length == 0) {
            context.sendInvalidArgs(this.spec().selfUsage());
            return;
        }
        // Resolution goes through the moderation service, the same way MuteCommand does it.
        Optional<NameCache.Entry> resolved = this.moderation.resolveModerationTarget(sender, args[0], true);
        if (resolved.isEmpty()) {
            this.plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
            return;
        }
        // Everything after the name is joined with spaces, so "/unmute Steve appeal accepted"
        // gives the reason "appeal accepted". With only a name, the reason is null.
        String reason = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        NameCache.Entry target = resolved.get();
        this.moderation.unmute(sender, target.uuid(), target.name(), reason);
    }
}
