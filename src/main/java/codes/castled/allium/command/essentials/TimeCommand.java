/*
 * Serves /time, /day and /night from one class, using the spec's canonical name to choose the
 * path. The shortcuts skip parsing and go straight to the set path with a fixed tick. /time
 * arguments are parsed by WorldTimeParser into an action, a tick value, a pause state and a world
 * selector. Each action resolves its target worlds and loops over them, sending one message per
 * world. Set, add and pause also write an audit entry per world. Set and add keep the pause
 * coordinator's pinned tick in step with the new time. The coordinator may be null: set and add
 * then skip pinning, query shows no paused tag, and pause does nothing.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.essentials.WorldTimeParser;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Optional;

import org.bukkit.World;

/**
 * <p>Handles the time-family commands registered as specs:
 * <ul>
 *   <li>{@code /time} — query, set, add, or pause world time.</li>
 *   <li>{@code /day} — fixed-tick shortcut to 1000.</li>
 *   <li>{@code /night} — fixed-tick shortcut to 13000.</li>
 * </ul>
 *
 * <p>Permissions for the set, add and pause actions of {@code /time} are checked in-handler
 * against the per-action {@code allium.time.*} nodes.
 */
public final class TimeCommand implements SpecCommandHandler {

    /** Tick value used by {@code /day}. */
    public static final long DAY_TICKS = 1000L;
    /** Tick value used by {@code /night}. */
    public static final long NIGHT_TICKS = 13000L;

    private final PluginStart plugin;
    private final CommandSpec spec;
    /**
     * May be null, and every use checks for that before calling it.
     */
    private final TimePauseCoordinator pauseCoordinator;

    public TimeCommand(PluginStart plugin, CommandSpec spec, TimePauseCoordinator pauseCoordinator) {
        this.plugin = plugin;
        this.spec = spec;
        this.pauseCoordinator = pauseCoordinator;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Shortcuts (`/day`, `/night`) bypass the subcommand-style parser: their argv is
        // purely an optional world selector.
        String commandName = spec.canonicalName();
        if ("day".equals(commandName) || "night".equals(commandName)) {
            long fixedTicks = "day".equals(commandName) ? DAY_TICKS : NIGHT_TICKS;
            executeFixedShortcut(context, fixedTicks);
            return;
        }

        // /time defers to the parsed subcommand-style argv.
        Optional<WorldTimeParser.ParsedTimeCommand> parsed = WorldTimeParser.parseTimeCommand(context.args());
        // Any argument list the parser rejects gets the spec's own usage text.
        if (parsed.isEmpty()) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }

        WorldTimeParser.ParsedTimeCommand cmd = parsed.get();
        // Permissions are checked only after parsing succeeds, so malformed input gets usage text
        // rather than a permission message. QUERY checks no extra node here.
        switch (cmd.action()) {
            case QUERY -> handleQuery(context, cmd.worldSelector());
            case SET   -> {
                if (!checkPerm(context, "allium.time.set", "time set")) return;
                handleSet(context, cmd.ticks(), cmd.worldSelector());
            }
            case ADD   -> {
                if (!checkPerm(context, "allium.time.add", "time add")) return;
                handleAdd(context, cmd.ticks(), cmd.worldSelector());
            }
            case PAUSE -> {
                if (!checkPerm(context, "allium.time.pause", "time pause")) return;
                handlePause(context, cmd.pauseState(), cmd.worldSelector());
            }
            default -> {
            }
        }
    }

    private void executeFixedShortcut(BukkitCommandContext context, long ticks) {
        String[] args = context.args();
        // Shortcuts take at most one argument, read as a world selector. With none, null is passed
        // as the selector.
        if (args.length > 1) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        String worldSelector = args.length == 1 ? args[0] : null;
        // Shortcuts reuse the set path, so they also update the pinned tick and audit as time_set.
        // Unlike /time set, they are not checked against allium.time.set here.
        handleSet(context, ticks, worldSelector);
    }

    private void handleQuery(BukkitCommandContext context, String worldSelector) {
        List<World> worlds = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        // A null list ends the action with no further output from this method.
        if (worlds == null) return;
        for (World world : worlds) {
            // The &7 prefix is a colour code carried into the message's {status} placeholder. It
            // is empty when the world is not paused or there is no coordinator.
            String pauseSuffix = (pauseCoordinator != null && pauseCoordinator.isPaused(world))
                    ? " &7[paused]" : "";
            UtilitySupport.send(plugin, context.sender(), Messages.TIME_QUERY,
                    "{world}", world.getName(),
                    "{time}", WorldTimeParser.formatTime(world.getTime()),
                    "{status}", pauseSuffix);
        }
    }

    private void handleSet(BukkitCommandContext context, long ticks, String worldSelector) {
        List<World> worlds = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        if (worlds == null) return;
        for (World world : worlds) {
            world.setTime(ticks);
            if (pauseCoordinator != null) {
                // Without this, a paused world's watchdog would reset the time to the old pinned
                // tick on its next pass.
                pauseCoordinator.updatePinnedTime(world, ticks);
            }
            UtilitySupport.send(plugin, context.sender(), Messages.TIME_SET,
                    "{time}", WorldTimeParser.formatTime(ticks),
                    "{world}", world.getName());
            UtilitySupport.audit(plugin, context.sender(), "time_set",
                    "world=" + world.getName() + " ticks=" + ticks);
        }
    }

    private void handleAdd(BukkitCommandContext context, long delta, String worldSelector) {
        List<World> worlds = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        if (worlds == null) return;
        for (World world : worlds) {
            // The sum is not wrapped to one day: at 23000 plus 2000, setTime gets 25000, and the
            // coordinator normalizes the pinned tick to 1000.
            long newTime = world.getTime() + delta;
            world.setTime(newTime);
            if (pauseCoordinator != null) {
                pauseCoordinator.updatePinnedTime(world, newTime);
            }
            UtilitySupport.send(plugin, context.sender(), Messages.TIME_ADD,
                    "{delta}", Long.toString(delta),
                    "{time}", WorldTimeParser.formatTime(newTime),
                    "{world}", world.getName());
            UtilitySupport.audit(plugin, context.sender(), "time_add",
                    "world=" + world.getName() + " delta=" + delta + " now=" + newTime);
        }
    }

    private void handlePause(BukkitCommandContext context, Boolean desired, String worldSelector) {
        List<World> worlds = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        // With no coordinator, pause returns silently, sending no message and writing no audit
        // entry.
        if (worlds == null || pauseCoordinator == null) return;
        for (World world : worlds) {
            boolean nowPaused;
            // A null desired state means toggle, true forces pause and false forces resume. The
            // reported state comes from what was applied, not from a re-read.
            if (desired == null) {
                nowPaused = pauseCoordinator.toggle(world);
            } else if (desired) {
                pauseCoordinator.pause(world);
                nowPaused = true;
            } else {
                pauseCoordinator.unpause(world);
                nowPaused = false;
            }
            UtilitySupport.send(plugin, context.sender(), Messages.TIME_PAUSE,
                    "{state}", nowPaused ? "&epaused" : "&aresumed",
                    "{world}", world.getName(),
                    "{time}", WorldTimeParser.formatTime(world.getTime()));
            UtilitySupport.audit(plugin, context.sender(), "time_pause",
                    "world=" + world.getName() + " paused=" + nowPaused);
        }
    }

    /**
     * Sends the no-permission message with the readable label as {cmd} and returns false, so the
     * caller stops before touching any world.
     */
    private boolean checkPerm(BukkitCommandContext context, String perm, String label) {
        if (context.sender().hasPermission(perm)) {
            return true;
        }
        UtilitySupport.send(plugin, context.sender(), Messages.NO_PERMISSION, "{cmd}", label);
        return false;
    }
}
