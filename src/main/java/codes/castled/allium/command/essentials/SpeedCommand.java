/*
 * Sets a player's walk or fly speed from arguments parsed by SpeedSpecParser. The parser supplies
 * an optional target argument index, an optional explicit speed type, and a display speed. When no
 * type is given, the target's current flight state chooses fly or walk. The display value is
 * converted to the Bukkit scale before it is applied. Changing another player's speed also
 * messages that player and writes an audit entry; changing your own does not audit.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.SpeedSpecParser;
import codes.castled.allium.message.Messages;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;

/** Owns {@code speed}: sets a player's walk or fly speed. */
public final class SpeedCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public SpeedCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPEED;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        Optional<SpeedSpecParser.ParsedSpeed> parsed = SpeedSpecParser.parse(ctx.args());
        // An empty result means the arguments did not form a valid speed spec.
        if (parsed.isEmpty()) {
            ctx.sendInvalidArgs(ctx.sender() instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        SpeedSpecParser.ParsedSpeed spec = parsed.get();
        Player target;
        // A negative index means no target argument was given.
        if (spec.targetArgIdx() >= 0) {
            // A null result ends the command with no message here.
            target = ctx.resolveSelfOrTarget(spec.targetArgIdx());
            if (target == null) {
                return;
            }
        } else if (ctx.sender() instanceof Player self) {
            target = self;
        } else {
            // Console without a target player has nowhere to apply the speed.
            ctx.sendInvalidArgs(spec().consoleUsage());
            return;
        }

        // Without an explicit type, a player who is flying at this moment gets fly speed; anyone
        // else gets walk speed.
        SpeedSpecParser.SpeedType type = spec.explicitType() != null
                ? spec.explicitType()
                : (target.isFlying() ? SpeedSpecParser.SpeedType.FLY : SpeedSpecParser.SpeedType.WALK);
        // The display value shown to users differs from the value Bukkit takes; the parser
        // converts one to the other per type.
        float bukkitSpeed = SpeedSpecParser.toBukkitSpeed(type, spec.displaySpeed());
        if (type == SpeedSpecParser.SpeedType.FLY) {
            target.setFlySpeed(bukkitSpeed);
        } else {
            target.setWalkSpeed(bukkitSpeed);
        }
        String formatted = SpeedSpecParser.formatSpeed(spec.displaySpeed());
        // Reference comparison: a self-targeted change sends one message and writes no audit
        // entry.
        if (target == ctx.sender()) {
            UtilitySupport.send(plugin, target, Messages.SPEED_SET,
                    "{type}", type.displayName(), "{speed}", formatted);
        } else {
            UtilitySupport.send(plugin, ctx.sender(), Messages.SPEED_SET_OTHER,
                    "{player}", target.getName(), "{type}", type.displayName(), "{speed}", formatted);
            UtilitySupport.send(plugin, target, Messages.SPEED_SET,
                    "{type}", type.displayName(), "{speed}", formatted);
            UtilitySupport.audit(plugin, ctx.sender(), "speed",
                    "target=" + target.getName() + " type=" + type.name().toLowerCase(Locale.ROOT) + " speed=" + formatted);
        }
    }
}
