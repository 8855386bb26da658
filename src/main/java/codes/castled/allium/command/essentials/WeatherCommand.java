/*
 * Sets the weather in one or more worlds from parsed arguments: WeatherState gives the condition,
 * an optional world selector and an optional duration in seconds, and UtilitySupport resolves the
 * selector to worlds. Each world gets its storm and thunder flags set, then the sender gets a
 * confirmation and an audit line is written for that world.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.WeatherState;
import codes.castled.allium.message.Messages;

import org.bukkit.World;

public final class WeatherCommand implements SpecCommandHandler
{
    private final PluginStart plugin;

    public WeatherCommand(PluginStart plugin) { this.plugin = plugin; }

    @Override
    public CommandSpec spec()
    {
        return CoreCommandSpecs.WEATHER;
    }

    @Override
    public void execute(BukkitCommandContext context)
    {
        var parsed = WeatherState.parse(context.args());
        // Arguments that do not parse get the usage reply.
        if (parsed.isEmpty())
        {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        var worlds = UtilitySupport.resolveWorlds(plugin, context.sender(),
                parsed.get().worldSelector());
        // A null list means the selector was rejected and the sender has already been told.
        if (worlds == null) return;
        var condition = parsed.get().condition();
        Integer seconds = parsed.get().durationSeconds();
        for (World world : worlds)
        {
            world.setStorm(condition.storm());
            world.setThundering(condition.thunder());
            if (seconds != null)
            {
                // Seconds become ticks at 20 per second, so 60 seconds gives 1200; the thunder
                // duration is only set when the condition includes thunder.
                int durationTicks = seconds * 20;
                world.setWeatherDuration(durationTicks);
                if (condition.thunder()) world.setThunderDuration(durationTicks);
            }
            UtilitySupport.send(plugin, context.sender(), Messages.WEATHER_SET,
                    "{weather}", condition.displayName(), "{world}", world.getName());
            UtilitySupport.audit(plugin, context.sender(), "weather",
                    "world=" + world.getName() + " condition=" + condition.displayName()
                            + (seconds == null ? "" : " duration=" + seconds + "s"));
        }
    }

}
