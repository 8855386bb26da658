/*
 * Player-only command taking an optional radius. The configured default is used when no radius is
 * given; a given radius must parse, be finite and positive, and stay within the configured maximum
 * unless the player may bypass it. The info service finds the nearby players, and the reply either
 * says none are near or lists each with a rounded distance and AFK or vanished markers.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/** Finds online players near the sender within a radius. */
public final class NearCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final PlayerInfoService info;

    public NearCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override public CommandSpec spec() { return CoreCommandSpecs.NEAR; }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            plugin.getMessageManager().send(context.sender(), Messages.INFO_PLAYER_ONLY, "{cmd}", "near");
            return;
        }
        String[] args = context.args();
        // Only a single radius argument is accepted.
        if (args.length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        PlayerInfoService.InfoSettings settings = info.settings();
        // The default radius is not checked against the maximum; only a radius the player types
        // is.
        double radius = settings.nearDefaultRadius();
        if (args.length == 1) {
            try {
                radius = Double.parseDouble(args[0]);
            } catch (NumberFormatException ignored) {
                plugin.getMessageManager().send(player, Messages.INFO_NEAR_INVALID_RADIUS);
                return;
            }
            // Rejects "NaN", "Infinity", zero and negative radii with the same reply as text that
            // will not parse.
            if (!Double.isFinite(radius) || radius <= 0.0) {
                plugin.getMessageManager().send(player, Messages.INFO_NEAR_INVALID_RADIUS);
                return;
            }
            // The configured maximum applies only to players without the bypass permission.
            if (radius > settings.nearMaxRadius()
                    && !player.hasPermission("allium.near.bypass-max")) {
                plugin.getMessageManager().send(player, Messages.INFO_NEAR_TOO_FAR,
                        "{max}", Integer.toString(settings.nearMaxRadius()));
                return;
            }
        }
        String radiusLabel = formatRadius(radius);
        List<PlayerInfoService.NearbyEntry> nearby = info.findNearbyPlayers(player, radius);
        if (nearby.isEmpty()) {
            plugin.getMessageManager().send(player, Messages.INFO_NEAR_EMPTY,
                    "{radius}", radiusLabel);
            return;
        }
        // Distances are rounded to whole metres, so 12.6 shows as "13m".
        String formatted = nearby.stream()
                        .map(entry -> entry.name()
                                + " (" + Math.round(entry.distance()) + "m)"
                                + (entry.afk() ? " &7[AFK]&f" : "")
                                + (entry.vanished() ? " &8[Vanished]&f" : ""))
                        .collect(Collectors.joining(", "));
        plugin.getMessageManager().send(player, Messages.INFO_NEAR_LIST,
                "{radius}", radiusLabel,
                "{count}", Integer.toString(nearby.size()),
                "{players}", formatted);
    }

    /**
     * Values within 0.000001 of a whole number print without decimals: 25.0000001 gives "25",
     * while 12.5 stays "12.5".
     */
    private static String formatRadius(double radius) {
        if (Math.abs(radius - Math.rint(radius)) < 0.000001) {
            return Long.toString(Math.round(radius));
        }
        return Double.toString(radius);
    }
}
