/*
 * Puts out a burning player by setting their fire ticks to zero, acting on the sender or on a
 * player named in the first argument. The context resolves the target. Acting on oneself sends
 * only the self message. Acting on another player also tells the sender, gives the target the self
 * message and writes an audit entry naming the target.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;

public final class ExtCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public ExtCommand(PluginStart plugin) { this.plugin = plugin; }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.EXT;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Only the optional target name is accepted, so two or more arguments show the usage text.
        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        Player target = context.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }

        target.setFireTicks(0);
        if (target == context.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_EXT_SELF);
        } else {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_EXT_OTHER,
                    "{player}", target.getName());
            UtilitySupport.send(plugin, target, Messages.UTILITY_EXT_SELF);
            UtilitySupport.audit(plugin, context.sender(), "ext", "target=" + target.getName());
        }
    }
}
