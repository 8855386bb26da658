/*
 * Handles a player-only command that toggles a slow-fall setting through FlightRestoration. It
 * accepts at most one argument and passes it through, or an empty string when none is given. An
 * IllegalArgumentException from the toggle is treated as bad input and answered with usage text.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.player.FlightRestoration;

import org.bukkit.entity.Player;

public final class ToggleSlowFallCommand implements SpecCommandHandler {
    private final FlightRestoration flights;

    public ToggleSlowFallCommand(FlightRestoration flights) {
        this.flights = flights;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.TOGGLE_SLOW_FALL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            // Non-players get this fixed text through the invalid-arguments reply rather than a
            // message key.
            context.sendInvalidArgs("Players only");
            return;
        }

        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        try {
            // An empty string stands for no argument; any check of the text itself happens inside
            // toggle.
            flights.toggle(player, context.args().length == 0 ? "" : context.args()[0]);
        } catch (IllegalArgumentException invalid) {
            context.sendInvalidArgs(spec().selfUsage());
        }
    }
}
