/*
 * Mutes a player, or lists active mutes, depending on the arguments. A single "list" shows the
 * mute list. A single name that is already muted lifts the mute. Otherwise an optional duration
 * and reason are parsed and passed to ModerationService.mute. Target names are resolved through
 * the moderation service.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.DurationParser;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.naming.NameCache;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.bukkit.command.CommandSender;

public final class MuteCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final ModerationService moderation;

    public MuteCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MUTE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(this.spec().selfUsage());
            return;
        }
        // This is checked before name resolution, so a lone "list" always shows mutes and is never
        // treated as a player name.
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            MutesCommand.sendMuteList(this.plugin, this.moderation, sender);
            return;
        }
        Optional<NameCache.Entry> resolved = this.moderation.resolveModerationTarget(sender, args[0], true);
        if (resolved.isEmpty()) {
            this.plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
            return;
        }
        NameCache.Entry target = resolved.get();
        // A lone name acts as a toggle: an already-muted target is unmuted with no reason.
        if (args.length == 1 && this.moderation.isMuted(target.uuid())) {
            this.moderation.unmute(sender, target.uuid(), target.name(), null);
            return;
        }
        Long durationMillis = null;
        String reason = null;
        if (args.length >= 2) {
            // When the second argument parses as a duration, any words after it form the reason.
            // "/mute Steve <duration> spam" yields the reason "spam".
            OptionalLong parsedDuration = DurationParser.parseMillis(args[1]);
            if (parsedDuration.isPresent()) {
                durationMillis = parsedDuration.getAsLong();
                if (args.length >= 3) {
                    reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                }
            } else if (DurationParser.startsWithDigit(args[1])) {
                context.sendInvalidArgs(this.spec().selfUsage());
                return;
            } else {
                // Otherwise every word from the second argument on is the reason, and
                // durationMillis stays null.
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        // The duration and reason can each still be null here; the service receives them as they
        // are.
        this.moderation.mute(sender, target.uuid(), target.name(), durationMillis, reason);
    }
}
