/*
 * Replies with the block coordinates, world, rounded yaw and pitch of the sender or a named
 * player, choosing the self or other message by whether the target is the sender.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Shows the block coordinates of the player or a targeted player. */
public final class CoordsCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public CoordsCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.COORDS;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // A null target means resolution failed, and execute stops without sending anything of its
        // own.
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }
        Location at = target.getLocation();
        String[] values = {"{player}", target.getName(),
                "{world}", at.getWorld() == null ? "?" : at.getWorld().getName(),
                "{x}", Integer.toString(at.getBlockX()), "{y}", Integer.toString(at.getBlockY()), "{z}", Integer.toString(at.getBlockZ()),
                "{yaw}", Long.toString(Math.round(yaw(at.getYaw()))), "{pitch}", Long.toString(Math.round(at.getPitch()))};
        UtilitySupport.send(plugin, context.sender(), target == context.sender()
                ? Messages.UTILITY_COORDS_SELF : Messages.UTILITY_COORDS_OTHER, values);
    }

    /** Normalizes a raw yaw into the range [0, 360). */
    static double yaw(float raw) {
        // Java's remainder keeps the dividend's sign, so -90 stays -90 and is then shifted to 270,
        // while 450 becomes 90.
        double yaw = raw % 360f;
        return yaw < 0 ? yaw + 360 : yaw;
    }
}
