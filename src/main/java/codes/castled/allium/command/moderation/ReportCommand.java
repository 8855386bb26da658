/*
 * One class serves two commands, report and escalate, chosen by a flag fixed through two factory
 * methods. Reports are handed whole to ReportService. Escalations need a target and a reason and
 * carry a staff label. Tab completion offers online player names for the first argument.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.moderation.ReportService;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ReportCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final ReportService reports;
    private final boolean escalate;

    /**
     * The constructor is private, so instances come only from report() or escalate(), and the flag
     * cannot change afterwards.
     */
    private ReportCommand(PluginStart plugin, ReportService reports, boolean escalate) {
        this.plugin = plugin;
        this.reports = reports;
        this.escalate = escalate;
    }

    public static ReportCommand report(PluginStart plugin, ReportService reports) {
        return new ReportCommand(plugin, reports, false);
    }

    public static ReportCommand escalate(PluginStart plugin, ReportService reports) {
        return new ReportCommand(plugin, reports, true);
    }

    @Override
    public CommandSpec spec() {
        return this.escalate ? CoreCommandSpecs.ESCALATE : CoreCommandSpecs.REPORT;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (!this.escalate) {
            // For reports, the service gets the raw arguments plus a callback that sends usage, so
            // the service decides what is invalid.
            this.reports.report(context.sender(), args, () -> context.sendInvalidArgs(this.spec().selfUsage()));
            return;
        }
        // An escalation needs a target word and at least one reason word.
        if (args.length < 2) {
            context.sendInvalidArgs(this.spec().selfUsage());
            return;
        }
        // Non-player senders are labelled "Console".
        String staff = context.sender() instanceof Player player ? player.getName() : "Console";
        // For example, "/escalate 42 needs admin" passes "42" and "needs admin".
        this.reports.escalate(context.sender(), staff, args[0], String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Completes only the first argument. Matching is case-insensitive by prefix, so "st" offers
     * "Steve". The sender itself and players it cannot see are left out.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<String>();
        for (Player player : this.plugin.getServer().getOnlinePlayers()) {
            if (player == sender
                    || !PlayerNameVisibility.canSeeTarget(sender, player)
                    || !player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            names.add(player.getName());
        }
        return names;
    }
}
