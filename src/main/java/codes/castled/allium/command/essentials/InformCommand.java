/*
 * Shows an info text to a player on behalf of the sender, and offers tab completion for it. The
 * text itself comes from the shared info command. This handler only picks the viewer and passes on
 * the page or section arguments. When the sender shows the text to someone else and it was
 * actually shown, the sender gets a confirmation.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class InformCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final TextFileCommand info;

    public InformCommand(final PluginStart plugin, final TextFileCommand info) { this.plugin = plugin; this.info = info; }

    @Override
    public CommandSpec spec() { return CoreCommandSpecs.INFORM; }

    @Override
    public void execute(final BukkitCommandContext context) {
        final CommandSender sender = context.sender();
        final String[] args = context.args();
        final Runnable usage = () -> context.sendInvalidArgs(spec().selfUsage());
        // At most a target plus two page arguments are accepted. A console with no arguments has
        // nobody to show the text to, so it gets the usage.
        if (args.length > 3 || (args.length == 0 && !(sender instanceof Player))) {
            usage.run();
            return;
        }
        if (args.length == 0) {
            // With no arguments the sender views the text; here sender and viewer are the same
            // object.
            info.show(sender, sender, args, usage);
            return;
        }
        final Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[0]);
        if (target == null) return;
        // The remaining arguments form the page request. For example, "/inform Steve rules 2"
        // gives target Steve and page ["rules", "2"].
        final String[] page = Arrays.copyOfRange(args, 1, args.length);
        // The confirmation depends on show returning true. A player who names themselves gets the
        // text but no "sent" notice.
        if (info.show(target, sender, page, usage) && target != sender) {
            // A first page argument of one to six digits is a page number, so "3" yields
            // INFORM_SENT. Anything else, such as "rules", is a chapter name, so that case yields
            // INFORM_SENT_CHAPTER with {section}.
            final boolean chapter = page.length > 0 && !page[0].matches("[0-9]{1,6}");
            UtilitySupport.send(plugin, sender, chapter ? Messages.INFORM_SENT_CHAPTER : Messages.INFORM_SENT,
                "{player}", target.getName(), "{section}", chapter ? page[0] : "");
        }
    }

    public List<String> complete(final CommandSender sender, final String[] args) {
        // Completion needs the base permission. It covers only the player argument and the first
        // page argument.
        if (!sender.hasPermission(spec().basePermission()) || args.length == 0 || args.length > 2) return List.of();
        final String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // Only players the sender may see are offered. Matching ignores case, the list is
            // sorted case-insensitively, and it is capped at 50 names.
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(player -> PlayerNameVisibility.canSeeTarget(sender, player))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(50)
                    .toList();
        }
        // The second argument completes section names of the exactly named target. An unknown or
        // hidden target yields nothing.
        final Player target = plugin.getServer().getPlayerExact(args[0]);
        return target == null || !PlayerNameVisibility.canSeeTarget(sender, target)
                ? List.of() : info.sections(target, prefix);
    }
}
