/*
 * Strikes a lightning effect either at a named online player or at the point a player sender is
 * looking at. With no argument, the sender must be a player: it traces up to MAX_RANGE blocks and
 * strikes where the trace lands. With one argument, it resolves a visible online player and
 * strikes at that player's location. Each successful strike sends a message to the sender and
 * writes an audit entry.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/** Owns {@code smite} ({@code /smite [player]}): a visual lightning strike at a named player or under the sender's crosshair. */
public final class SmiteCommand implements SpecCommandHandler {

    /**
     * Reach of the crosshair trace, in blocks.
     */
    private static final double MAX_RANGE = 128.0;

    private final PluginStart plugin;

    public SmiteCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SMITE;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        // The usage accepts at most one argument, the player name.
        if (args.length > 1) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        if (args.length == 0) {
            // A console sender has no view to trace, so the no-argument form is rejected for it.
            if (!(ctx.sender() instanceof Player self)) {
                ctx.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            // NEVER ignores water and lava, so the ray can only stop on a block.
            RayTraceResult hit = self.rayTraceBlocks(MAX_RANGE, FluidCollisionMode.NEVER);
            if (hit == null || hit.getHitBlock() == null) {
                UtilitySupport.send(plugin, self, Messages.UTILITY_SMITE_NO_TARGET);
                return;
            }
            // The exact hit point is used when present; otherwise the strike lands on the centre
            // of the hit block's top, e.g. a block at (10, 64, -3) gives (10.5, 65.0, -2.5).
            Location where = hit.getHitPosition() != null
                    ? hit.getHitPosition().toLocation(self.getWorld())
                    : hit.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
            self.getWorld().strikeLightningEffect(where);
            UtilitySupport.send(plugin, self, Messages.UTILITY_SMITE_HERE,
                    "{x}", Integer.toString(where.getBlockX()),
                    "{y}", Integer.toString(where.getBlockY()),
                    "{z}", Integer.toString(where.getBlockZ()));
            UtilitySupport.audit(plugin, self, "smite", "location=" + where.getBlockX() + "," + where.getBlockY() + "," + where.getBlockZ());
            return;
        }
        // A null result ends the command here with no message of its own.
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, ctx.sender(), args[0]);
        if (target == null) {
            return;
        }
        target.getWorld().strikeLightningEffect(target.getLocation());
        UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_SMITE, "{player}", target.getName());
        // Reference comparison: a player who smites themselves gets only the sender message.
        if (target != ctx.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_SMITED);
        }
        UtilitySupport.audit(plugin, ctx.sender(), "smite", "target=" + target.getName());
    }
}
