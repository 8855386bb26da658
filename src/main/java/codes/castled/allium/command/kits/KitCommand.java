/*
 * Runs whichever kit command its spec names, switching on the spec's canonical name, so the
 * constructor's spec decides the behaviour. Each branch checks the argument count, and where
 * needed that the sender is a player or holds a permission, then hands the raw arguments to
 * KitService. KitService does the kit work and the replies. Bad counts get the spec's usage line.
 * /createkit parses its optional cooldown and one-time flag here through parseCooldown before
 * calling the service.
 */
package codes.castled.allium.command.kits;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.kit.KitService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The kit commands: {@code /kit} (list, {@code /kit <name>} self-claim,
 * {@code /kit <name> <player>} give-on-behalf), {@code /kits} (list),
 * {@code /createkit}, {@code /delkit}, {@code /showkit} and {@code /kitreset}.
 * The kit work itself is delegated to {@link KitService}.
 */
public final class KitCommand implements SpecCommandHandler {

    private final KitService service;
    /**
     * Chooses the branch in execute through its canonical name and supplies the usage text sent on
     * bad input.
     */
    private final CommandSpec spec;

    public KitCommand(KitService service, CommandSpec spec) {
        this.service = Objects.requireNonNull(service, "service");
        this.spec = Objects.requireNonNull(spec, "spec");
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();

        // A canonical name not listed below falls to the default branch, which only prints the
        // usage.
        switch (spec.canonicalName()) {
            case "kits" -> {
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.listKits(sender);
            }

            case "kit" -> {
                // With no arguments /kit does the same as /kits and lists the kits.
                if (args.length == 0) {
                    service.listKits(sender);
                    return;
                }
                // Three or more arguments are rejected before any sender check, so the console
                // gets the usage and not the player-only message.
                if (args.length > 2) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                if (args.length == 1) {
                    if (!(sender instanceof Player player)) {
                        context.plugin().getMessageManager().send(sender, Messages.PLAYER_ONLY);
                        return;
                    }
                    // A self-claim passes the same player as both the one asking and the one
                    // receiving.
                    service.claim(player, player, args[0]);
                    return;
                }
                // /kit <name> <player> — a player's name is treated
                // as non-existent unless the sender could see them.
                if (!sender.hasPermission("allium.kit.others")) {
                    context.plugin().getMessageManager().send(sender, Messages.NO_PERMISSION);
                    return;
                }
                // Only an online player whose name matches in full is found, so partial names give
                // the not-found reply.
                Player target = context.plugin().getServer().getPlayerExact(args[1]);
                if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                    context.plugin().getMessageManager()
                            .send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[1]);
                    return;
                }
                // The sender is passed as the one asking and the looked-up player as the receiver;
                // the sender may be the console here.
                service.claim(sender, target, args[0]);
            }

            case "createkit" -> {
                if (!(sender instanceof Player player)) {
                    context.plugin().getMessageManager().send(sender, Messages.PLAYER_ONLY);
                    return;
                }
                // With one argument the kit has no cooldown and is not one-time, because the two
                // defaults below stay unchanged.
                if (args.length < 1 || args.length > 3) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // '/createkit <name> [cooldown|once|onetime]' or '/createkit <name> <cooldown> once|onetime'.
                long cooldownSeconds = 0L;
                boolean onetime = false;
                // Example: "/createkit pvp 3600" gives cooldown 3600 and not one-time, while
                // "/createkit pvp once" gives cooldown 0 and one-time.
                if (args.length == 2) {
                    if (args[1].equalsIgnoreCase("once") || args[1].equalsIgnoreCase("onetime")) {
                        onetime = true;
                    } else {
                        Long parsed = parseCooldown(args[1]);
                        if (parsed == null) {
                            context.plugin().getMessageManager().send(sender,
                                    Messages.NUMBER_INVALID, "{input}", args[1]);
                            return;
                        }
                        cooldownSeconds = parsed;
                    }
                } else if (args.length == 3) {
                    // The cooldown is parsed before the flag is checked. So "/createkit pvp abc
                    // once" reports an invalid number, while "/createkit pvp 60 daily" gets the
                    // usage.
                    Long parsed = parseCooldown(args[1]);
                    if (parsed == null) {
                        context.plugin().getMessageManager().send(sender,
                                Messages.NUMBER_INVALID, "{input}", args[1]);
                        return;
                    }
                    if (!args[2].equalsIgnoreCase("once") && !args[2].equalsIgnoreCase("onetime")) {
                        context.sendInvalidArgs(spec.selfUsage());
                        return;
                    }
                    cooldownSeconds = parsed;
                    onetime = true;
                }
                service.createKit(player, args[0], cooldownSeconds, onetime);
            }

            case "delkit" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.deleteKit(sender, args[0]);
            }

            case "showkit" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.showKit(sender, args[0]);
            }

            case "kitreset" -> {
                if (args.length < 1 || args.length > 2) {
                    // A player sees the self usage and any other sender sees the console form.
                    context.sendInvalidArgs(sender instanceof Player ? spec.selfUsage() : spec.consoleUsage());
                    return;
                }
                // The optional second argument is passed as null when absent; KitService decides
                // what that means.
                service.resetKit(sender, args[0], args.length == 2 ? args[1] : null);
            }

            default -> context.sendInvalidArgs(spec.selfUsage());
        }
    }

    /** Cooldown seconds, or {@code null} when not a non-negative number. */
    private static Long parseCooldown(String raw) {
        try {
            // Long.parseLong takes an optional sign but no decimals or spaces. So "-5" parses and
            // is then refused by the sign check, while "1.5" or "" throw and give null.
            long value = Long.parseLong(raw);
            return value < 0 ? null : value;
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
