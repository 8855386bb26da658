/*
 * Reports the player's facing as a compass point and a whole-degree bearing: the yaw is converted
 * by bearing, mapped to one of eight directions by direction, and that name is resolved from the
 * message manager.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;

public final class CompassCommand implements SpecCommandHandler {

    private static final Messages[] DIRECTIONS = {
            Messages.UTILITY_COMPASS_NORTH, Messages.UTILITY_COMPASS_NORTH_EAST,
            Messages.UTILITY_COMPASS_EAST, Messages.UTILITY_COMPASS_SOUTH_EAST,
            Messages.UTILITY_COMPASS_SOUTH, Messages.UTILITY_COMPASS_SOUTH_WEST,
            Messages.UTILITY_COMPASS_WEST, Messages.UTILITY_COMPASS_NORTH_WEST
    };

    private final PluginStart plugin;

    public CompassCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.COMPASS;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        if (context.args().length > 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        int bearing = bearing(player.getLocation().getYaw());
        String direction = plugin.getMessageManager().resolve(DIRECTIONS[direction(bearing)]);
        UtilitySupport.send(plugin, player, Messages.UTILITY_COMPASS,
                "{direction}", direction, "{degrees}", Integer.toString(bearing));
    }

    /**
     * Minecraft yaw 0 faces south, so adding 180 makes 0 north. Example: yaw 0 gives 180 and yaw
     * -90 gives 90 (east).
     */
    static int bearing(float yaw) {
        return Math.floorMod(Math.round(yaw) + 180, 360);
    }

    /**
     * Rounds to the nearest 45° sector, wrapping 360 back to north. Example: 350 / 45 = 7.78
     * rounds to 8, which wraps to 0.
     */
    static int direction(int bearing) {
        return Math.floorMod(Math.round(bearing / 45.0F), 8);
    }
}
