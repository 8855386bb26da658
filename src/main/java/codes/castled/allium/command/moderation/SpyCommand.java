/*
 * Routes the spy command for players into StaffSpyService. With no arguments it opens the viewer's
 * own panel. "toggle <value>" acts globally. "<player>" opens that player's panel. "<player>
 * toggle <value>" toggles for that player. Console senders get the player-only message.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.naming.PlayerNameVisibility;

import org.bukkit.entity.Player;

public final class SpyCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final StaffSpyService spy;

    public SpyCommand(PluginStart plugin, StaffSpyService spy) {
        this.plugin = plugin;
        this.spy = spy;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (context.sender() instanceof Player viewer) {
            String[] args = context.args();
            if (args.length == 0) {
                this.spy.openOwnPanel(viewer);
                return;
            }
            // This is checked before any name lookup, so a two-word form starting with "toggle" is
            // always the global toggle.
            if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
                this.spy.toggleGlobal(viewer, args[1]);
                return;
            }
            // Past this point only "<player>" or "<player> toggle <value>" remain valid.
            if (args.length != 1 && (args.length != 3 || !args[1].equalsIgnoreCase("toggle"))) {
                context.sendInvalidArgs(this.spec().selfUsage());
                return;
            }
            Player target = this.plugin.getServer().getPlayerExact(args[0]);
            // An online player the viewer cannot see is reported as not found, the same as an
            // absent one.
            if (target == null || !PlayerNameVisibility.canSee(viewer, target)) {
                this.plugin.getMessageManager().send(viewer, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
                return;
            }
            // The argument count tells the two valid forms apart: three means a per-target toggle
            // with the value in args[2].
            if (args.length == 3) {
                this.spy.toggleTarget(viewer, target, args[2]);
            } else {
                this.spy.openPanel(viewer, target);
            }
        } else {
            this.plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
        }
    }
}
