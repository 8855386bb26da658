package codes.castled.allium.economy;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;

/** Root command handler delegating every subcommand to the runtime under the spec's canonical name. */
public record EconomyCommands(CommandSpec spec, EconomyRuntime runtime) implements SpecCommandHandler {
    /**
     * Every subcommand is routed under the canonical name, so aliases reach the same runtime
     * branch.
     */
    @Override public void execute(BukkitCommandContext context) { runtime.dispatch(context.sender(),spec.canonicalName(),context.args()); }
}
