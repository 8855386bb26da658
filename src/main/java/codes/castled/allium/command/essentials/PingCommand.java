/*
 * Handles the /ping command, which reports a player's ping in milliseconds, either the sender's or
 * a named player's, with separate messages for each case.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;

/** {@code /ping [player]}: reports the player's connection round-trip-time in milliseconds. */
public final class PingCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public PingCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PING;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Only zero or one argument is accepted, since the optional argument is the target.
        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Index 0 is the optional name; a null result ends the command with no further output
        // here.
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }
        // A negative value reported by the server is shown as 0.
        int ping = Math.max(0, target.getPing());
        if (target == context.sender()) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_PING_SELF, "{ping}", Integer.toString(ping));
        } else {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_PING_OTHER,
                    "{player}", target.getName(), "{ping}", Integer.toString(ping));
        }
    }
}
