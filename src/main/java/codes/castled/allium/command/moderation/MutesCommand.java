/*
 * Lists the active mutes visible to the sender: a header with the count, then one line per record
 * with name, remaining time, actor and reason. The command form takes no arguments. The static
 * list routine is also used by the mute command's "list" form.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.moderation.MuteRecord;

import java.util.List;
import java.util.Objects;

import org.bukkit.command.CommandSender;

public final class MutesCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final ModerationService moderation;

    public MutesCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MUTES;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Any argument at all is a usage error.
        if (context.args().length != 0) {
            context.sendInvalidArgs(this.spec().selfUsage());
            return;
        }
        MutesCommand.sendMuteList(this.plugin, this.moderation, context.sender());
    }

    public static void sendMuteList(PluginStart plugin, ModerationService moderation, CommandSender sender) {
        // The sender is passed in, so what the list contains is decided by the moderation service.
        List<MuteRecord> mutes = moderation.activeMutes(sender);
        // An empty list gives a single empty message and no header.
        if (mutes.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.MUTES_EMPTY);
            return;
        }
        // Reading the clock once makes every entry's remaining time relative to the same instant.
        long now = moderation.nowMillis();
        plugin.getMessageManager().send(sender, Messages.MUTES_HEADER, "{count}", Integer.toString(mutes.size()));
        for (MuteRecord record : mutes) {
            plugin.getMessageManager().send(sender, Messages.MUTES_ENTRY,
                    "{player}", record.playerName(), "{remaining}", record.formattedRemaining(now), "{actor}", record.actorName(), "{reason}", record.reason());
        }
    }
}
