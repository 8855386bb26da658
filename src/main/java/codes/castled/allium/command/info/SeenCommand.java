package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoRecord;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.info.WhoisExtras;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /seen PLAYER -- one compact line with the online duration or the time since
 * last seen, plus the first-join date.
 *
 * <p>Offline players show the time since they were last seen together with the
 * exact date. Online players visible to the sender show how long they have been
 * online, with [AFK] and [Vanished] tags where they apply. Extra lines from
 * {@link WhoisExtras} follow.
 */
public final class SeenCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final PlayerInfoService info;

    /** Builds the command from the plugin and info service. */
    public SeenCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SEEN;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // Exactly one non-blank word is accepted; "/seen" alone or "/seen a b" gets the usage line
        // instead.
        if (args.length != 1 || args[0].isBlank()) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        CommandSender sender = context.sender();
        String query = args[0].trim();
        // The lookup may complete off the main thread, so every reply and every Bukkit call is
        // moved back onto the server through runOnServer.
        info.lookupProfile(sender, query, false).whenComplete((opt, error) -> info.runOnServer(() -> {
            if (error != null) {
                plugin.logger().warning("Failed /seen lookup for " + query + ": " + error.getMessage());
                plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED);
                return;
            }
            if (opt.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN,
                        "{player}", query);
                return;
            }
            // A player who is online but hidden from the sender counts as offline, so vanished
            // players show only their stored last-seen data.
            PlayerInfoRecord record = opt.get().record();
            Player liveOnline = plugin.getServer().getPlayer(record.uuid());
            // getPlayer can return a player who is leaving, so isOnline is checked as well before
            // the live duration is used.
            boolean visibleOnline = liveOnline != null && liveOnline.isOnline()
                    && PlayerNameVisibility.canSeeTarget(sender, liveOnline);
            String firstJoin = info.formatTimestamp(record.firstJoin());
            if (visibleOnline) {
                // Both tags start with a space, so with neither tag set the placeholder is empty
                // and the line keeps no stray gap.
                String tags = (info.isAfk(liveOnline) ? " &7[AFK]" : "")
                        + (PlayerNameVisibility.isVanished(liveOnline) ? " &8[Vanished]" : "");
                String duration = PlayerInfoService.formatElapsed(
                        info.onlineDurationMillis(liveOnline, record));
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_ONLINE,
                        "{player}", liveOnline.getName(),
                        "{tags}", tags,
                        "{duration}", duration,
                        "{first_join}", firstJoin);
            } else {
                // The time since and the date are both computed from the same stored lastSeen
                // value, so they always describe the same moment.
                String lastSeenAgo = info.formatDurationSince(record.lastSeen());
                String lastSeenDate = info.formatTimestamp(record.lastSeen());
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_OFFLINE,
                        "{player}", record.lastName(),
                        "{last_seen}", lastSeenAgo,
                        "{last_seen_date}", lastSeenDate,
                        "{first_join}", firstJoin);
            }
            // Extra lines from the shared helper.
            new WhoisExtras(plugin).sendSeen(sender, record.uuid());
        }));
    }
}
