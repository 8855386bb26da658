/*
 * Handles a player-only command that turns thunder on or off in the sender's current world,
 * optionally for a given number of seconds. The static spec gives the command framework its
 * arguments and tab suggestions: true/false for the first argument and none for the duration.
 * execute checks the sender and the arguments, converts seconds to server ticks, applies both
 * settings to the world and reports the result using the world's name.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class ThunderCommand implements SpecCommandHandler {
    /**
     * Serves as both usage strings in the spec and as the text sent back on malformed arguments.
     */
    private static final String USAGE = "/thunder <true|false> [duration]";

    private final PluginStart plugin;

    public static final CommandSpec SPEC = new CommandSpec(
            "thunder",
            "allium",
            "essentials",
            List.of(),
            "Set thunder in your world, optionally for a number of seconds",
            USAGE,
            USAGE,
            "allium.thunder",
            null,
            List.of(
                    CommandArgSpec.required("enabled", null,
                            SuggestionSpec.literals(List.of("true", "false"), null)),
                    CommandArgSpec.optional("duration", null, SuggestionSpec.none())
            ),
            List.of(),
            CommandMessageKeys.ofOutcomes(Map.of()));

    public ThunderCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }

        String[] args = context.args();
        // Rejects zero arguments, more than two, and any first word other than true or false in
        // any letter case, so the later Boolean.parseBoolean always reads a checked value.
        if (args.length == 0 || args.length > 2 || (!args[0].equalsIgnoreCase("true") && !args[0].equalsIgnoreCase("false"))) {
            context.sendInvalidArgs(USAGE);
            return;
        }

        int durationTicks = 0;
        if (args.length == 2) {
            try {
                // Converts seconds to ticks at 20 per second, so "30" becomes 600. multiplyExact
                // throws instead of wrapping: "200000000" times 20 is past the int range and ends
                // up as 0.
                durationTicks = Math.multiplyExact(Integer.parseInt(args[1]), 20);
            } catch (NumberFormatException | ArithmeticException invalid) {
                durationTicks = 0;
            }
            // Non-numeric, overflowing, zero and negative input all arrive here as a value of at
            // most 0 and get the invalid-number message quoting the raw input.
            if (durationTicks <= 0) {
                UtilitySupport.send(plugin, player, Messages.NUMBER_INVALID, "{input}", args[1]);
                return;
            }
        }

        boolean enabled = Boolean.parseBoolean(args[0]);
        World world = player.getWorld();
        world.setThundering(enabled);
        // With no duration given, the world's existing thunder duration is left unchanged.
        if (durationTicks > 0) {
            world.setThunderDuration(durationTicks);
        }
        UtilitySupport.send(plugin, player, enabled ? Messages.THUNDER_ON : Messages.THUNDER_OFF, "{world}", world.getName());
    }
}
