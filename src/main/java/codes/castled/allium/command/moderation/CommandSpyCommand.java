/*
 * Lets a player turn global command spying on or off through StaffSpyService. Console senders get
 * the player-only message.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.StaffSpyService;

import org.bukkit.entity.Player;

public final class CommandSpyCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final StaffSpyService spy;

    public CommandSpyCommand(PluginStart plugin, StaffSpyService spy) {
        this.plugin = plugin;
        this.spy = spy;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.COMMANDSPY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (context.sender() instanceof Player player) {
            var args = context.args();
            // Valid forms are no argument or a single "on"/"off" in any case.
            if (args.length > 1 || args.length == 1 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off")) {
                context.sendInvalidArgs(this.spec().selfUsage());
                return;
            }
            // Null is passed when no argument is given; otherwise "on" gives TRUE and "off" gives
            // FALSE. The service decides what null does.
            Boolean desired = args.length == 0 ? null : args[0].equalsIgnoreCase("on");
            this.spy.setGlobalCommandSpy(player, desired);
        } else {
            this.plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
        }
    }
}
