/*
 * Handles /altexempt with the actions add, remove and check on a named player, plus an optional
 * reason. The player name is resolved asynchronously through the name cache, and the callback
 * returns to the server thread. Repository work then runs through alts.execute together with a
 * future that reports failure to the sender. Replies go through tell, which posts them back to the
 * server thread. Adding an exemption also removes the configured alt group from the target.
 */
package codes.castled.allium.command.alts;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.AltRepository;
import codes.castled.allium.alts.AltService;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.NameCache;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AltExemptCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final AltService alts;

    public AltExemptCommand(PluginStart plugin, AltService alts) {
        this.plugin = plugin;
        this.alts = alts;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ALTEXEMPT;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The action is lowercased. Fewer than two arguments, or an action other than add, remove
        // or check, prints the usage.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (args.length < 2 || (!action.equals("add") && !action.equals("remove") && !action.equals("check"))) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // The reason is every argument from the third onward, joined with spaces, and only add
        // uses it: "add Steve shared house" gives "shared house".
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason given";
        // Any sender that is not a player is recorded as "Console".
        String actor = sender instanceof Player p ? p.getName() : "Console";
        // The anonymous future overrides completeExceptionally to tell the sender ALTS_UNAVAILABLE
        // and return true, without ever completing itself.
        resolve(sender, args[1], target -> alts.execute(() -> {
                    try {
                        switch (action) {
case "add" -> {
                            alts.repository().exempt(target.uuid(), actor, reason, System.currentTimeMillis());
                            // Group removal and the confirmation run on the server thread, after
                            // the exemption row has been written.
                            plugin.getScheduler().runOnServer(() -> {
                                alts.removeGroup(plugin.getServer().getOfflinePlayer(target.uuid()), alts.settings().group());
                                plugin.getMessageManager().send(sender, Messages.ALTS_EXEMPT_ADDED,
                                        "{player}", target.name(), "{group}", alts.settings().group());
                            });
                        }
case "remove" -> {
                            // unexempt reports whether an exemption existed; false gives
                            // ALTS_EXEMPT_NONE.
                            boolean removed = alts.repository().unexempt(target.uuid());
                            tell(sender, removed ? Messages.ALTS_EXEMPT_REMOVED : Messages.ALTS_EXEMPT_NONE,
                                    "{player}", target.name());
                        }
                        // This branch handles check, since the earlier validation leaves only add,
                        // remove and check.
                        default -> {
                            Optional<AltRepository.Exemption> exemption = alts.repository().exemption(target.uuid());
                            if (exemption.isEmpty()) {
                                tell(sender, Messages.ALTS_EXEMPT_NONE, "{player}", target.name());
                            } else {
                                tell(sender, Messages.ALTS_EXEMPT_STATUS, "{player}", target.name(),
                                        "{actor}", exemption.get().actor(), "{reason}", exemption.get().reason());
                            }
                        }
                    }
                    } catch (SQLException e) {
                        plugin.logger().warning("/altexempt " + action + " failed: " + e.getMessage());
                        tell(sender, Messages.ALTS_UNAVAILABLE);
                    }
                }, new CompletableFuture<Void>() {
                    @Override
                    public boolean completeExceptionally(Throwable ex) {
                        tell(sender, Messages.ALTS_UNAVAILABLE);
                        return true;
                    }
                }));
    }

    /**
     * Sends the message on the server thread, so replies from repository tasks are delivered there
     * wherever the task ran.
     */
    private void tell(CommandSender sender, Messages message, String... replacements) {
        plugin.getScheduler().runOnServer(() -> plugin.getMessageManager().send(sender, message, replacements));
    }

    /**
     * Without a name cache, or for a name that is not 1 to 16 letters, digits or underscores, the
     * sender gets INFO_SEEN_UNKNOWN at once and no lookup runs. A lookup error counts as not
     * found, and the callback always runs on the server thread.
     */
    private void resolve(CommandSender sender, String name, Consumer<NameCache.Entry> then) {
        if (plugin.getPlayerNames() == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
            return;
        }
        plugin.getPlayerNames().resolve(name).whenComplete((entry, error) -> plugin.getScheduler().runOnServer(() -> {
            Optional<NameCache.Entry> found = error == null ? entry : Optional.empty();
            if (found.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
            } else {
                then.accept(found.get());
            }
        }));
    }
}
