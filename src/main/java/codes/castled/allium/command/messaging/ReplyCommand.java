/*
 * Joins every argument with single spaces into one message and passes it, with the sender, to
 * MessagingService.reply.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.messaging.MessagingService;

public final class ReplyCommand implements SpecCommandHandler {
    private final MessagingService messaging;

    public ReplyCommand(MessagingService messaging) {
        this.messaging = messaging;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.REPLY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // At least one word is required. An empty reply is rejected with the usage text.
        if (context.args().length < 1) {
            context.sendInvalidArgs(this.spec().selfUsage());
            return;
        }
        this.messaging.reply(context.sender(), String.join(" ", context.args()));
    }
}
