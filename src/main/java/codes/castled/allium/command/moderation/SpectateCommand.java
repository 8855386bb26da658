/*
 * Lets a staff player start spectating another online player through StaffSpyService. It takes
 * exactly one name. Console senders get the player-only message.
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

public final class SpectateCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final StaffSpyService spy;

    public SpectateCommand(PluginStart plugin, StaffSpyService spy) {
        this.plugin = plugin;
        this.spy = spy;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPECTATE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (context.sender() instanceof Player staff) {
            String[] args = context.args();
            // Exactly one argument, the target's name, is accepted.
            if (args.length != 1) {
                context.sendInvalidArgs(this.spec().selfUsage());
                return;
            }
            // getPlayerExact matches the full name of an online player only, not a prefix.
            Player target = this.plugin.getServer().getPlayerExact(args[0]);
            // A target the staff member cannot see gets the same not-found reply as a player who
            // is absent.
            if (target == null || !PlayerNameVisibility.canSee(staff, target)) {
                this.plugin.getMessageManager().send(staff, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
                return;
            }
            this.spy.spectate(staff, target);
        } else {
            this.plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
        }
    }
}
