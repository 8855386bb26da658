/*
 * Runs server restarts that come from a daily schedule, from the `/ar now` command or from a
 * player vote, and counts down to each one. `reload` loads the settings and calls `scheduleDaily`,
 * which makes a `Plan`. `schedule` replaces the current plan and starts a repeating `tick`. Each
 * tick runs the pre-restart commands once, announces countdown marks, and at zero either stops the
 * server or, for a dry run, goes back to the daily schedule. The volatile `plan` field is shared
 * state: each tick compares its own plan against it and quits once that plan has been cancelled or
 * replaced.
 */
package codes.castled.allium.restart;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandNodeSpec;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextFormatter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/// Implements server-local scheduled restarts and votes.
public final class AutoRestart implements SpecCommandHandler, AutoCloseable {
    /**
     * Prefix for every permission this class checks; the action name is appended, as in
     * `allium.autorestart.now`.
     */
    private static final String PERMISSION = "allium.autorestart.";
    /**
     * The only accepted vote arguments, matched in lower case; they are also offered as
     * suggestions.
     */
    private static final List<String> VOTES = List.of("start", "yes", "no");
    private static final String USAGE = "/ar <help|time|now|stop|reload|vote>";
    /**
     * Command tree for `/ar`. `status` is an alias of `time` and `delay` is an alias of `now`;
     * `execute` maps both aliases itself, so it does not depend on this tree for that.
     */
    private static final CommandSpec SPEC = new CommandSpec(
        "autorestart", "allium", "core", List.of("ar"),
        "Schedule or manage server restarts", USAGE, USAGE, null, null, List.of(),
        List.of(node("help", "help"),
            node("time", "time", "status"),
            node("now", "now", List.of(
                    CommandArgSpec.optional("time", null,
                        SuggestionSpec.literals(List.of("30s", "5m", "--dry-run"), null)),
                    CommandArgSpec.optional("mode", null,
                        SuggestionSpec.literals(List.of("--dry-run"), null))),
                "delay"),
            node("stop", "stop"),
            node("reload", "reload"),
            new CommandNodeSpec("vote", List.of(), PERMISSION + "vote.yes", "/ar vote [start|yes|no]",
                List.of(CommandArgSpec.optional("choice", null, SuggestionSpec.literals(VOTES, null))), List.of())),
        CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * Separate `/voterestart` command, gated by the same `vote.yes` permission that casting a vote
     * needs.
     */
    private static final CommandSpec VOTE_SPEC = new CommandSpec(
        "voterestart", "allium", "core", List.of(),
        "Vote for a server restart", "/voterestart [yes|no|start]", "/voterestart [yes|no|start]",
        PERMISSION + "vote.yes", null,
        List.of(CommandArgSpec.optional("choice", null, SuggestionSpec.literals(VOTES, null))), List.of(),
        CommandMessageKeys.ofOutcomes(Map.of()));
    /**
     * A count with an optional unit of s, m, h or d. A bare number counts as seconds, so "90"
     * means 90 s and "5m" means 300 s.
     */
    private static final Pattern DELAY = Pattern.compile("(\\d+)([smhd]?)", Pattern.CASE_INSENSITIVE);
    /**
     * H:MM or HH:MM, read as hours and minutes from now rather than as a time of day.
     */
    private static final Pattern CLOCK_DELAY = Pattern.compile("(\\d{1,2}):([0-5]\\d)");

    private final PluginStart plugin;
    private RestartSettings settings;
    /**
     * Volatile so `status` and `placeholder` can read it without locking. A null value means no
     * restart is pending.
     */
    private volatile Plan plan;
    /**
     * Handle of the repeating tick for the current plan, or `NONE` when idle.
     */
    private TaskHandle task = TaskHandle.NONE;
    private TaskHandle voteTask = TaskHandle.NONE;
    /**
     * Seconds left at the previous tick. Each countdown mark is announced only in the tick that
     * crosses it.
     */
    private long lastSeconds;
    /**
     * Set once the pre-restart commands have run for the current plan; reset by `schedule`.
     */
    private boolean prepared;
    private boolean discordWarned;
    /**
     * Set when shutdown begins. After that, `schedule` refuses new plans.
     */
    private boolean stopping;
    /**
     * Votes by player id, where true means yes. Null means no vote is open.
     */
    private Map<UUID, Boolean> votes;

    public AutoRestart(PluginStart plugin) {
        this.plugin = plugin;
    }

    private static CommandNodeSpec node(String name, String permission, String... aliases) {
        return node(name, permission, List.of(), aliases);
    }

    private static CommandNodeSpec node(String name, String permission, List<CommandArgSpec> args, String... aliases) {
        return new CommandNodeSpec(name, List.of(aliases), PERMISSION + permission,
            "/ar " + name, args, List.of());
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    /**
     * A bare `/voterestart` starts a vote for senders with the `vote` permission. Other senders
     * see the restart status if no vote is open, or the vote prompt if one is.
     */
    public SpecCommandHandler voteCommand() {
        return new SpecCommandHandler() {
            @Override
            public CommandSpec spec() {
                return VOTE_SPEC;
            }

            @Override
            public void execute(BukkitCommandContext context) {
                String[] args = context.args();
                if (args.length == 0 && !allowed(context.sender(), "vote")) {
                    if (votes == null) {
                        status(context.sender());
                    } else {
                        send(context.sender(), Messages.RESTART_VOTE_PROMPT);
                    }
                } else {
                    vote(context, args.length == 0 ? new String[] {"start"} : args);
                }
            }
        };
    }

    /**
     * If `autorestart.yml` is missing, the config is built from the bundled default with the
     * legacy `auto-restart` keys of the main config laid over it. That result is checked by
     * `RestartSettings.read` before the file is written, so a bad legacy value writes nothing. On
     * any failure the old settings stay in place and the method returns false.
     */
    public boolean reload() {
        try {
            Path path = plugin.getDataFolder().toPath().resolve("autorestart.yml");
            YamlConfiguration config = new YamlConfiguration();
            if (Files.exists(path)) {
                config.load(path.toFile());
            } else {
                try (var reader = new InputStreamReader(plugin.getResource("autorestart.yml"), StandardCharsets.UTF_8)) {
                    config.load(reader);
                }
                ConfigurationSection legacy = plugin.getConfig().getConfigurationSection("auto-restart");
                if (legacy != null) {
                    for (String key : legacy.getKeys(false)) {
                        config.set(key, legacy.get(key));
                    }
                }
                // Validation only: an exception here skips the save and lands in the catch below.
                RestartSettings.read(config);
                plugin.saveResource("autorestart.yml", false);
                YamlFiles.normalize(path, config);
            }
            // Settings are swapped only after a full parse. `scheduleDaily` then replaces any
            // pending plan, including a manual or vote restart.
            RestartSettings updated = RestartSettings.read(config);
            settings = updated;
            scheduleDaily();
            return true;
        } catch (IOException | InvalidConfigurationException | RuntimeException error) {
            plugin.logger().warning("Could not load autorestart.yml: " + error.getMessage());
            return false;
        }
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        CommandSender sender = context.sender();
        // No arguments shows help.
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("vote")) {
            String[] rest = Arrays.copyOfRange(args, 1, args.length);
            // `/ar vote` with no choice casts "yes", while `/voterestart` with no choice means
            // "start".
            vote(context, rest.length == 0 ? new String[] {"yes"} : rest);
            return;
        }
        if (action.equals("status")) {
            action = "time";
        }
        if (action.equals("delay")) {
            action = "now";
        }
        // Aliases are mapped first, so only these five names get past this check and the default
        // branch below cannot be reached.
        if (!List.of("help", "time", "now", "stop", "reload").contains(action)) {
            context.sendInvalidArgs("/ar <help|time|now|stop|reload|vote>");
            return;
        }
        // Checked against the mapped name, so `status` needs the `time` permission.
        if (!allowed(sender, action)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Only `now` takes further arguments.
        if (!action.equals("now") && args.length > 1) {
            context.sendInvalidArgs("/ar <help|time|now|stop|reload|vote>");
            return;
        }
        switch (action) {
            case "help" -> send(sender, Messages.RESTART_HELP);
            case "time" -> status(sender);
            case "now" -> manual(sender, Arrays.copyOfRange(args, 1, args.length));
            case "stop" -> {
                if (plan == null) {
                    send(sender, Messages.RESTART_NONE);
                } else {
                    cancel();
                    broadcast(Messages.RESTART_CANCELLED);
                }
            }
            case "reload" -> send(sender, reload() ? Messages.RESTART_RELOADED : Messages.RESTART_CONFIG_ERROR);
            default -> throw new IllegalStateException(action);
        }
    }

    /**
     * `--dry-run` may appear anywhere. The other arguments are joined without spaces, so `now 1 h`
     * reads as "1h", which is 3600 s. With no time the delay is 0, and the next tick stops the
     * server. Manual plans never run the pre-restart commands.
     */
    private void manual(CommandSender sender, String[] args) {
        if (settings == null) {
            send(sender, Messages.RESTART_CONFIG_ERROR);
            return;
        }
        boolean dryRun = false;
        ArrayList<String> timeArgs = new ArrayList<>();
        for (String arg : args) {
            if (arg.equalsIgnoreCase("--dry-run")) {
                dryRun = true;
            } else {
                timeArgs.add(arg);
            }
        }
        long delay;
        try {
            delay = timeArgs.isEmpty() ? 0 : delaySeconds(String.join("", timeArgs));
        } catch (IllegalArgumentException invalid) {
            send(sender, Messages.RESTART_INVALID_TIME);
            return;
        }
        // Replaces any pending plan, daily or not.
        schedule(new Plan(Instant.now().plusSeconds(delay), false, dryRun));
        // An immediate real restart gets no "scheduled" broadcast; `stopServer` announces it
        // instead.
        if (dryRun || delay > 0) {
            broadcast(dryRun ? Messages.RESTART_DRY_RUN : Messages.RESTART_SCHEDULED,
                "{time}", format(delay));
        }
    }

    /**
     * Tries three forms in order: "now", then clock form, then a count with a unit. For example,
     * "1:30" gives 3600 + 1800 = 5400. "25:00" fails the hour check, then fails `DELAY` because of
     * the colon, and throws. A count too long for a long throws `NumberFormatException`, which is
     * also an `IllegalArgumentException`.
     */
    static long delaySeconds(String raw) {
        if (raw.equalsIgnoreCase("now")) {
            return 0;
        }
        Matcher clock = CLOCK_DELAY.matcher(raw);
        if (clock.matches()) {
            int hour = Integer.parseInt(clock.group(1));
            if (hour < 24) {
                return hour * 3600L + Integer.parseInt(clock.group(2)) * 60L;
            }
        }
        Matcher matcher = DELAY.matcher(raw);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("invalid delay");
        }
        long number = Long.parseLong(matcher.group(1));
        long factor = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "m" -> 60;
            case "h" -> 3600;
            case "d" -> 86_400;
            default -> 1;
        };
        // Caps the delay at one year (31,536,000 s). Dividing the cap instead of multiplying the
        // number avoids overflow. With days the limit is 31,536,000 / 86,400 = 365, so "366d" is
        // rejected.
        if (number > 31_536_000L / factor) {
            throw new IllegalArgumentException("delay too large");
        }
        return number * factor;
    }

    /**
     * If there is no next daily time, the current plan is cancelled as well, manual ones included.
     * Needs `settings` to be set.
     */
    private void scheduleDaily() {
        Instant next = settings.next(Instant.now());
        if (next == null) {
            cancel();
        } else {
            schedule(new Plan(next, true, false));
        }
    }

    /**
     * Cancelling first nulls `plan`, so the old tick sees a mismatch on its next run and stops.
     * The per-plan flags are reset for the new deadline.
     */
    private void schedule(Plan next) {
        cancel();
        if (stopping) {
            return;
        }
        plan = next;
        prepared = false;
        discordWarned = false;
        lastSeconds = secondsLeft(next);
        task = plugin.getScheduler().repeatOnServer(() -> tick(next), 50L, 250L);
    }

    /**
     * Returns false once its plan is over or has been replaced, and true to keep repeating.
     */
    private boolean tick(Plan active) {
        if (plan != active) {
            return false;
        }
        long seconds = secondsLeft(active);
        // Runs only for daily plans, and only once, when the deadline is within `commandDelay`
        // seconds.
        if (active.preCommands() && !prepared && seconds <= settings.commandDelay()) {
            prepared = true;
            for (String command : settings.preCommands()) {
                // A dispatched command can itself cancel or replace the plan, for example with
                // `/ar stop`, so the plan is checked before each command and again after the loop.
                if (plan != active) {
                    return false;
                }
                try {
                    if (!dispatch(command)) {
                        plugin.logger().warning("A pre-restart command was not handled.");
                    }
                } catch (RuntimeException failed) {
                    // Only the exception class is logged, and the remaining commands still run.
                    plugin.logger().warning("A pre-restart command failed: " + failed.getClass().getSimpleName());
                }
            }
            if (plan != active) {
                return false;
            }
        }
        // `secondsLeft` rounds up, so zero means the deadline has passed. A dry run then returns
        // to the daily schedule, even if it was started by hand.
        if (seconds == 0) {
            cancel();
            if (active.dryRun()) {
                broadcast(Messages.RESTART_DRY_COMPLETE);
                scheduleDaily();
            } else {
                stopServer();
            }
            return false;
        }
        // Picks a mark that was crossed since the last tick and announces the real seconds left.
        // For example, with a mark at 10, a jump from 12 to 9 passes the filter (10 >= 9 and 10 <
        // 12) and announces "9". A mark equal to the starting count is not announced, because
        // `lastSeconds` starts at that count.
        long previous = lastSeconds;
        Optional<Integer> countdown = settings.countdown().stream()
            .filter(n -> n > 0 && n >= seconds && n < previous)
            .min(Integer::compareTo);
        if (countdown.isPresent()) {
            broadcast(Messages.RESTART_COUNTDOWN, "{time}", Long.toString(seconds),
                "{plural}", seconds == 1 ? "" : "s");
        }
        lastSeconds = seconds;
        // Sent once per plan and never for dry runs. A setting of 0 turns it off.
        if (!active.dryRun() && !discordWarned && settings.discordWarning() > 0
                && seconds <= settings.discordWarning()) {
            discordWarned = true;
            discord("Server will restart in " + format(seconds) + ".");
        }
        return true;
    }

    /**
     * `stopping` is set first so nothing can schedule a new plan during shutdown. A failed save is
     * only logged, and shutdown goes on.
     */
    private void stopServer() {
        stopping = true;
        closeVote();
        broadcast(Messages.RESTART_NOW);
        discord("Server is restarting now.");
        try {
            if (settings.save()) {
                dispatch("minecraft:save-all flush");
            }
        } catch (RuntimeException error) {
            plugin.logger().warning("Pre-restart save command failed. The server will save during shutdown.");
        }
        if (settings.finalMessage()) {
            broadcast(Messages.RESTART_STOPPED);
        }
        // The kick text is resolved once and reused for every player.
        String kick = TextFormatter.parse(plugin.getMessageManager().resolve(Messages.RESTART_KICK)).toLegacy();
        // Iterates a snapshot, so kicks that remove players do not affect the loop. One failed
        // kick does not block the others.
        for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            try {
                player.kickPlayer(kick);
            } catch (RuntimeException error) {
                plugin.logger().warning("Could not send the restart kick to " + player.getName() + ".");
            }
        }
        plugin.getServer().shutdown();
    }

    /**
     * Strips surrounding space and one leading slash. A blank command returns false without being
     * dispatched. Otherwise the server's handled flag is returned.
     */
    private boolean dispatch(String command) {
        String stripped = command.strip().replaceFirst("^/", "");
        return !stripped.isEmpty()
            && plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), stripped);
    }

    /**
     * Expects exactly one choice, in any case. "start" needs the `vote` permission, loaded
     * settings and no open vote. It opens an empty vote and queues `finishVote`; the starter casts
     * nothing. Both "yes" and "no" need a player with `vote.yes`. Only each player's first vote
     * counts; a later vote is rejected, not changed.
     */
    private void vote(BukkitCommandContext context, String[] args) {
        CommandSender sender = context.sender();
        if (args.length != 1 || !VOTES.contains(args[0].toLowerCase(Locale.ROOT))) {
            context.sendInvalidArgs(context.spec().selfUsage());
            return;
        }
        String choice = args[0].toLowerCase(Locale.ROOT);
        if (choice.equals("start")) {
            if (!allowed(sender, "vote")) {
                send(sender, Messages.NO_PERMISSION);
            } else if (settings == null) {
                send(sender, Messages.RESTART_CONFIG_ERROR);
            } else if (votes != null) {
                send(sender, Messages.RESTART_VOTE_ACTIVE);
            } else {
                votes = new HashMap<>();
                broadcast(Messages.RESTART_VOTE_PROMPT);
                voteTask = plugin.getScheduler().runOnServerLater(this::finishVote, 60_000L);
            }
            return;
        }
        if (!(sender instanceof Player player)) {
            send(sender, Messages.PLAYER_ONLY);
        } else if (!allowed(sender, "vote.yes")) {
            send(sender, Messages.NO_PERMISSION);
        } else if (votes == null) {
            send(sender, Messages.RESTART_VOTE_NONE);
        } else if (votes.putIfAbsent(player.getUniqueId(), choice.equals("yes")) != null) {
            send(sender, Messages.RESTART_VOTE_DUPLICATE);
        } else {
            send(sender, Messages.RESTART_VOTE_CAST, "{vote}", choice);
        }
    }

    /**
     * A vote passes only by strict majority, so a tie such as 3 to 3, or no votes at all, fails. A
     * passing vote sets a restart 120 s out, without pre-commands, unless one is already due
     * within 120 s. A pending plan further out is replaced.
     */
    private void finishVote() {
        if (votes == null) {
            return;
        }
        long yes = votes.values().stream().filter(Boolean::booleanValue).count();
        long no = votes.size() - yes;
        closeVote();
        broadcast(yes > no ? Messages.RESTART_VOTE_PASSED : Messages.RESTART_VOTE_FAILED,
            "{yes}", Long.toString(yes), "{no}", Long.toString(no));
        if (yes > no && (plan == null || secondsLeft(plan) > 120)) {
            schedule(new Plan(Instant.now().plusSeconds(120), false, false));
        }
    }

    /**
     * Also cancels the queued `finishVote`, so a vote closed early is never tallied.
     */
    private void closeVote() {
        votes = null;
        voteTask.cancel();
        voteTask = TaskHandle.NONE;
    }

    /**
     * `plan` is nulled before the task is cancelled, so a tick already running sees the mismatch.
     */
    private void cancel() {
        plan = null;
        task.cancel();
        task = TaskHandle.NONE;
    }

    private void status(CommandSender sender) {
        Plan active = plan;
        if (active == null) {
            send(sender, Messages.RESTART_NONE);
        } else {
            send(sender, Messages.RESTART_TIME, "{time}", format(secondsLeft(active)));
        }
    }

    /**
     * Reads `plan` once so it cannot turn null between the null check and its use. Unknown keys
     * give an empty string.
     */
    public String placeholder(String key) {
        Plan active = plan;
        return switch (key) {
            case "restart_time" -> active == null ? "" : format(secondsLeft(active));
            case "restart_seconds" -> active == null ? "0" : Long.toString(secondsLeft(active));
            case "restart_scheduled" -> Boolean.toString(active != null);
            default -> "";
        };
    }

    /**
     * `preCommands` is true only for daily plans.
     */
    private record Plan(Instant deadline, boolean preCommands, boolean dryRun) {}

    /**
     * Rounds up to whole seconds and clamps at zero: 1,001 ms gives 2, 1 ms gives 1, and a passed
     * deadline gives 0.
     */
    private static long secondsLeft(Plan active) {
        return Math.max(0, (Duration.between(Instant.now(), active.deadline()).toMillis() + 999) / 1000);
    }

    /**
     * For example, 45 gives "45s", 90 gives "1m 30s" and 3725 gives "1h 2m 5s". Hours are not
     * rolled into days.
     */
    private static String format(long seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds < 3600) {
            return seconds / 60 + "m " + seconds % 60 + "s";
        }
        return seconds / 3600 + "h " + (seconds % 3600) / 60 + "m " + seconds % 60 + "s";
    }

    /**
     * `allium.admin` grants every action.
     */
    private boolean allowed(CommandSender sender, String permission) {
        return sender.hasPermission(PERMISSION + permission) || sender.hasPermission("allium.admin");
    }

    /**
     * Sends only when relaying is enabled and the DiscordSRV plugin is enabled.
     */
    private void discord(String message) {
        if (settings.relay() && plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV")) {
            RestartDiscord.send(message, plugin.logger()::warning);
        }
    }

    private void send(CommandSender sender, Messages message, String... replacements) {
        plugin.getMessageManager().send(sender, message, replacements);
    }

    private void broadcast(Messages message, String... replacements) {
        plugin.getMessageManager().broadcast(message, replacements);
    }

    /**
     * Stops the tick and any open vote, but leaves `stopping` clear.
     */
    @Override
    public void close() {
        cancel();
        closeVote();
    }

}
