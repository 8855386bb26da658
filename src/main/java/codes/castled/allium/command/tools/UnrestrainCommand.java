/*
 * Handles the unrestrain command. With one player argument it releases that player, provided the
 * ride system reports them as carried; with none it tries to release every id that
 * `Rides.restrained()` returns. Each release goes through `Rides.let`, and the carrier id is read
 * just before that call. Released players and their carriers are notified, then the sender gets
 * the count of actual releases. Tab completion offers only online players who are carried and whom
 * the sender can see.
 */
package codes.castled.allium.command.tools;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.ride.Rides;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Releases every restrained player, or one specific restrained player.
 */
public final class UnrestrainCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public UnrestrainCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.UNRESTRAIN;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Zero arguments means release everyone and one means a single named player; anything more
        // gets the usage message.
        if (args.length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        Rides rides = Rides.current();
        // A null `Rides` means no ride system is available, so only the disabled message is sent.
        if (rides == null) {
            UtilitySupport.send(plugin, sender, Messages.MODULE_DISABLED);
            return;
        }

        List<UUID> release;
        if (args.length == 1) {
            Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[0]);
            if (target == null) {
                // A null target ends the command here with no further message from this method.
                return;
            }
            if (!rides.isCarried(target.getUniqueId())) {
                UtilitySupport.send(plugin, sender, Messages.UNRESTRAIN_NOT_RESTRAINED,
                        "{player}", target.getName());
                return;
            }
            // The single-player case is turned into a one-element list, so both modes share the
            // release loop below.
            release = List.of(target.getUniqueId());
        } else {
            release = rides.restrained();
            if (release.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UNRESTRAIN_NONE);
                return;
            }
        }

        int freed = 0;
        for (UUID carried : release) {
            // The carrier is looked up before `let()` runs, so the pairing is captured ahead of
            // the release.
            UUID carrierId = rides.carrierOf(carried);
            Entity released = rides.let(carried);
            // A null result from `let()` means nothing was released for that id. It is skipped and
            // not counted, so `freed` can be smaller than the size of `release`.
            if (released == null) {
                continue;
            }
            freed++;
            // Only a released entity that is an online player gets the notice.
            if (released instanceof Player restrained && restrained.isOnline()) {
                UtilitySupport.send(plugin, restrained, Messages.RIDE_RELEASED_TARGET,
                        "{player}", sender.getName());
            }
            Player carrier = carrierId == null ? null : plugin.getServer().getPlayer(carrierId);
            // A carrier who is also the sender is skipped, because the sender already gets the
            // summary message below.
            if (carrier != null && carrier != sender) {
                UtilitySupport.send(plugin, carrier, Messages.RIDE_RELEASED,
                        "{target}", released.getName());
            }
        }
        // For example, if two of three listed ids are released, this logs "freed 2 player(s)" and
        // the sender's message shows a count of 2.
        plugin.logger().info(sender.getName() + " used /unrestrain and freed " + freed + " player(s).");
        UtilitySupport.send(plugin, sender, Messages.UNRESTRAIN_RELEASED,
                "{count}", Integer.toString(freed));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        Rides rides = Rides.current();
        // Suggestions are offered only for the first argument, only while a ride system exists,
        // and only to senders with the command's base permission.
        if (args.length != 1 || rides == null || !sender.hasPermission(spec().basePermission())) {
            return List.of();
        }
        // Matching ignores case, so a prefix of "al" matches "Alex".
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> rides.isCarried(player.getUniqueId()))
                .filter(player -> PlayerNameVisibility.canSeeTarget(sender, player))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
