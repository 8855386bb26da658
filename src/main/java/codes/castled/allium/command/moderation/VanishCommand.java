/*
 * Handles the vanish command by reading up to two arguments as an optional on/off word and an
 * optional player name. It then picks the target player, checks the extra permission needed to act
 * on anyone named, and passes the sender, the target and the state to
 * ModerationService.setVanished. The state stays null when no state word was given, and
 * setVanished decides what null means.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class VanishCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final ModerationService moderation;

    public VanishCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.VANISH;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Null means no state word was typed. It is forwarded as null rather than replaced with a
        // default.
        Boolean desiredState = null;
        String targetName = null;
        // With one argument a state word wins over a player name: "/vanish on" acts on the sender,
        // while "/vanish Steve" targets Steve. A player literally named "on" can only be reached
        // with the two-argument form "/vanish on on".
        if (args.length == 1) {
            desiredState = parseState(args[0]);
            if (desiredState == null) {
                targetName = args[0];
            }
        } else if (args.length == 2) {
            desiredState = parseState(args[0]);
            if (desiredState == null) {
                context.sendInvalidArgs(sender instanceof Player
                                ? spec().selfUsage()
                                : spec().consoleUsage());
                return;
            }
            targetName = args[1];
        } else if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player
                            ? spec().selfUsage()
                            : spec().consoleUsage());
            return;
        }

        Player target;
        if (targetName == null) {
            // With no target name, a sender that is not a player has nobody to act on. This is
            // also where a bare "/vanish" from the console ends up.
            if (!(sender instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
        } else {
            // Any typed name needs allium.vanish.others, even when it is the sender's own name.
            if (!sender.hasPermission("allium.vanish.others")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}",
                        "vanish for others");
                return;
            }
            target = plugin.getServer().getPlayerExact(targetName);
            // An offline player and a player the sender may not see get the same not-found reply,
            // so the message does not tell the two cases apart.
            if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND,
                        "{player}", MessagingService.safeName(targetName));
                return;
            }
        }

        moderation.setVanished(sender, target, desiredState);
    }

    @Nullable
    private static Boolean parseState(String raw) {
        if (raw == null) return null;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "on", "enable", "true" -> Boolean.TRUE;
            case "off", "disable", "false" -> Boolean.FALSE;
            default -> null;
        };
    }
}
