/*
 * Player-only command: the console gets the player-only reply with "afk" as the command name, and
 * a player's optional words are joined into a message and passed to the info service, which
 * performs the toggle.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.message.Messages;

import java.util.Objects;

import org.bukkit.entity.Player;

/** Toggles a player's AFK status. */
public final class AfkCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final PlayerInfoService info;

    public AfkCommand(PluginStart plugin, PlayerInfoService info) {
        // Null dependencies fail at construction instead of on first use.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override public CommandSpec spec() { return CoreCommandSpecs.AFK; }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            plugin.getMessageManager().send(context.sender(), Messages.INFO_PLAYER_ONLY, "{cmd}", "afk");
            return;
        }
        String[] args = context.args();
        // Without arguments no message is passed; otherwise the arguments form the AFK message.
        String message = args.length == 0 ? null : String.join(" ", args);
        info.toggleAfk(player, message);
    }
}
