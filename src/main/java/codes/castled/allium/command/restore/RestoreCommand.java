/*
 * Opens the restore menu for the player who runs the command, either for their own data or, with
 * allium.restore.others, for another player looked up by name. Other names are resolved
 * asynchronously through the plugin's player-name lookup. The result is then handled on the server
 * thread before the menu opens.
 */
package codes.castled.allium.command.restore;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.restore.RestoreMenus;

import org.bukkit.entity.Player;

public final class RestoreCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final RestoreMenus menus;

    public RestoreCommand(PluginStart plugin, RestoreMenus menus) {
        this.plugin = plugin;
        this.menus = menus;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.RESTORE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player viewer)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }

        String[] args = context.args();
        if (args.length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // No argument, or the viewer's own name in any case, skips both the permission check and
        // the lookup and uses the viewer's own UUID.
        if (args.length == 0 || args[0].equalsIgnoreCase(viewer.getName())) {
            menus.open(viewer, viewer.getUniqueId(), viewer.getName(), 0);
            return;
        }
        if (!viewer.hasPermission("allium.restore.others")) {
            plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION, "{cmd}",
                    "restore " + args[0]);
            return;
        }

        String name = args[0];
        // Names that are not 1 to 16 letters, digits or underscores are rejected before any
        // lookup. So is every name when getPlayerNames() is null, and both cases get the
        // unknown-player reply.
        if (plugin.getPlayerNames() == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            plugin.getMessageManager().send(viewer, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
            return;
        }
        // The future may complete off the server thread, so the reply is moved onto the server
        // scheduler before the viewer or the menus are touched.
        plugin.getPlayerNames().resolve(name).whenComplete((entry, error) ->
                plugin.getScheduler().runOnServer(() -> {
                    // The viewer may have left while the lookup ran, and in that case nothing is
                    // sent.
                    if (!viewer.isOnline()) return;
                    // A failed lookup and an empty result both read as unknown. error is checked
                    // first because entry is null when the future failed.
                    if (error != null || entry.isEmpty()) {
                        plugin.getMessageManager().send(viewer, Messages.INFO_SEEN_UNKNOWN,
                                "{player}", name);
                        return;
                    }
                    // Uses the UUID and name from the lookup result rather than the text that was
                    // typed.
                    menus.open(viewer, entry.get().uuid(), entry.get().name(), 0);
                }));
    }
}
