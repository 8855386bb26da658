/*
 * /msg resolves the first argument through MessagingService.find and falls back to the console
 * when the name is "console" and no player matched. It then passes the sender, the possibly null
 * recipient, the typed name and the joined message to MessagingService.send, which handles the
 * reply.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.messaging.MessagingService;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * {@code /msg <name> <message...>} — send a private message.
 */
public final class MsgCommand implements SpecCommandHandler {

    private final MessagingService messaging;

    public MsgCommand(PluginStart plugin, MessagingService messaging) {
        this.messaging = messaging;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MSG;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length < 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        String name = args[0];
        CommandSender recipient = messaging.find(context.sender(), name);
        // The console is no player; the name "console" addresses it.
        if (recipient == null && name.equalsIgnoreCase("console")) {
            recipient = Bukkit.getConsoleSender();
        }
        // Example: "/msg Alex see you soon" gives the message "see you soon".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // The typed name goes along so send can name the recipient even when the lookup returned
        // null.
        messaging.send(context.sender(), recipient, name, message);
    }
}
