/*
 * Shows playtime and first join date. A player asking about themselves is answered at once from
 * their own data. Asking about someone else needs a permission and an asynchronous profile lookup
 * whose result is handled on the server thread. A visible online player is answered from live
 * data; otherwise playtime is read from the first world's folder on an async task and the reply is
 * sent from the server thread.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoRecord;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.info.Playtime;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.placeholder.PlaceholderFormats;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.OptionalLong;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Shows the sender's own playtime or, with permission, another player's. */
public final class PlaytimeCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final PlayerInfoService info;

    public PlaytimeCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override public CommandSpec spec() { return CoreCommandSpecs.PLAYTIME; }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Console must name a player, and more than one argument is refused; the usage shown
        // depends on whether the sender is a player.
        if (args.length > 1 || (args.length == 0 && !(sender instanceof Player))) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // A player naming themselves takes the self path and needs no extra permission.
        final boolean self = args.length == 0
                || (sender instanceof Player player && args[0].equalsIgnoreCase(player.getName()));
        if (self) {
            // The cast holds because self is only true for a player sender: a non-player with no
            // arguments was already rejected above.
            Player player = (Player) sender;
            plugin.getMessageManager().send(player, Messages.INFO_PLAYTIME_SELF,
                    "{playtime}", PlaceholderFormats.duration(Playtime.seconds(player)),
                    "{first_join}", Playtime.date(plugin, Playtime.firstJoin(plugin, player)));
            return;
        }
        if (!sender.hasPermission("allium.playtime.others")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }
        String query = args[0].trim();
        // The lookup result arrives asynchronously, so the callback is sent back to the server
        // thread before it reads server state or replies.
        info.lookupProfile(sender, query, false).whenComplete((found, error) -> info.runOnServer(() -> {
            if (error != null) {
                plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED);
                return;
            }
            if (found.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", query);
                return;
            }
            PlayerInfoRecord record = found.get().record();
            Player online = plugin.getServer().getPlayer(record.uuid());
            // An online player the sender cannot see falls through to the offline path, so they
            // are reported as if offline.
            if (online != null && PlayerNameVisibility.canSeeTarget(sender, online)) {
                tell(sender, online.getName(), Playtime.seconds(online), Playtime.firstJoin(plugin, online));
                return;
            }
            // Offline playtime is read from the first world's folder asynchronously;
            // the reply is sent back on the server thread.
            Path world = plugin.getServer().getWorlds().get(0).getWorldFolder().toPath();
            plugin.getScheduler().runAsyncLater(() -> {
                OptionalLong seconds;
                // An unreadable or failing playtime read counts as no data.
                try { seconds = Playtime.offlineSeconds(world, record.uuid()); }
                catch (IOException | RuntimeException unreadable) { seconds = OptionalLong.empty(); }
                // With no data, playtime is reported as 0 seconds.
                long played = seconds.orElse(0L);
                info.runOnServer(() -> {
                    // A positive first join in the stored record wins; otherwise the server's
                    // first-played time is used.
                    long first = record.firstJoin() > 0 ? record.firstJoin()
                            : plugin.getServer().getOfflinePlayer(record.uuid()).getFirstPlayed();
                    tell(sender, record.lastName(), played, first);
                });
            }, 0L);
        }));
    }

    private void tell(CommandSender sender, String name, long seconds, long firstJoin) {
        plugin.getMessageManager().send(sender, Messages.INFO_PLAYTIME_OTHER,
                "{player}", name,
                "{playtime}", PlaceholderFormats.duration(seconds),
                "{first_join}", Playtime.date(plugin, firstJoin));
    }
}
