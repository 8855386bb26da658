/*
 * Command handlers pair a CommandSpec with an execute method that takes the invocation context.
 */
package codes.castled.allium.command;

import codes.castled.allium.command.spec.CommandSpec;

public interface SpecCommandHandler {

    CommandSpec spec();

    void execute(BukkitCommandContext context);
}
