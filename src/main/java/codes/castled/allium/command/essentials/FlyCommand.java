/*
 * Toggles flight for the sender or a named player, or changes a player's stored timed-flight
 * seconds, depending on how many arguments are given. With zero or one argument the command flips
 * allowFlight, except that a player without allium.fly who targets themselves toggles timed flight
 * instead. With two or more arguments the first names a player and the second an action word. The
 * action is checked against a per-action permission and its time is parsed; the name is then
 * resolved online or through the name service, and the change is applied through TimedFlight.
 * TimedFlight is fetched from a supplier at each use, so it can be absent.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.DurationParser;
import codes.castled.allium.module.EssentialsModule;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.placeholder.PlaceholderFormats;
import codes.castled.allium.player.TimedFlight;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class FlyCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    /**
     * Queried on every use rather than cached, so a TimedFlight that becomes available or goes
     * away after construction is picked up; a null result means timed flight is unavailable.
     */
    private final Supplier<TimedFlight> timed;

    public FlyCommand(PluginStart plugin) {
        // The supplier always yields null, so self-use without allium.fly gets the no-permission
        // message and every time change ends with the storage message.
        this(plugin, () -> null);
    }

    public FlyCommand(PluginStart plugin, Supplier<TimedFlight> timed) {
        this.plugin = plugin;
        this.timed = timed;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.FLY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Checked before the toggle path so that, in "/fly Steve add 1h", the first argument is
        // read as the player for a time change rather than as a toggle target.
        if (args.length >= 2) {
            change(context);
            return;
        }
        // True with no arguments, or when a player names themselves ignoring case; a console
        // sender with one argument is never self.
        boolean self = args.length == 0 || sender instanceof Player player
                && args[0].equalsIgnoreCase(player.getName());
        // Players without the plain fly permission fall back to timed flight for themselves.
        if (self && sender instanceof Player player
                && !player.hasPermission("allium.fly")) {
            timedToggle(player);
            return;
        }
        // A null target ends the command here without a further message from this method.
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }
        // The new state is the inverse of allowFlight and flying is set to match, so enabling puts
        // the player into flight at once and disabling drops them.
        boolean enabled = !target.getAllowFlight();
        target.setAllowFlight(enabled);
        target.setFlying(enabled);
        // The essentials flight tracker is told of the change only when a module manager exists,
        // its "essentials" module is an EssentialsModule and that module has a non-null tracker.
        if (this.plugin.getModuleManager() != null
                && this.plugin.getModuleManager().getModule("essentials")
                instanceof EssentialsModule module && module.flights() != null) {
            module.flights().changed(target);
        }
        String state = enabled ? "&aenabled" : "&cdisabled";
        context.sendOutcome(context.sender(), "toggle", "{state}", state, "{player}", target.getName());
        // Reference comparison: the target gets its own copy only when it is not the sender.
        if (target != context.sender()) {
            context.sendOutcome(target, "toggle", "{state}", state, "{player}", target.getName());
        }
    }

    /**
     * The toggle result picks one of four messages; ON and OFF include the player's remaining
     * seconds, read after the toggle.
     */
    private void timedToggle(Player player) {
        TimedFlight flight = this.timed.get();
        if (flight == null) {
            UtilitySupport.send(this.plugin, player, Messages.NO_PERMISSION, "{cmd}", "fly");
            return;
        }
        switch (flight.toggle(player)) {
            case ON -> UtilitySupport.send(this.plugin, player,
                    flight.countsOnlyWhileFlying() ? Messages.TFLY_ON_FLYING : Messages.TFLY_ON,
                    "{time}", time(flight.seconds(player.getUniqueId())));
            case OFF -> UtilitySupport.send(this.plugin, player, Messages.TFLY_OFF,
                    "{time}", time(flight.seconds(player.getUniqueId())));
            case NONE -> UtilitySupport.send(this.plugin, player, Messages.TFLY_NONE);
            case LOADING -> UtilitySupport.send(this.plugin, player, Messages.TFLY_LOADING);
        }
    }

    private void change(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Action words are matched case-insensitively with Locale.ROOT; "give" and "remove" are
        // aliases of add and take, and any other word yields null.
        TimedFlight.Change change = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> TimedFlight.Change.SET;
            case "add", "give" -> TimedFlight.Change.ADD;
            case "take", "remove" -> TimedFlight.Change.TAKE;
            case "reset" -> TimedFlight.Change.RESET;
            default -> null;
        };
        // Reset takes exactly two arguments and the other actions exactly three, so "/fly Steve
        // reset 5" and "/fly Steve set" both get usage text; an unknown word gets the set/add/take
        // usage.
        if (change == null || change == TimedFlight.Change.RESET && args.length != 2
                || change != TimedFlight.Change.RESET && args.length != 3) {
            context.sendInvalidArgs(change == TimedFlight.Change.RESET
                    ? "/fly <player> reset" : "/fly <player> <set|add|take> <time>");
            return;
        }
        // The node comes from the enum name, so "/fly Steve give 1h" checks allium.tfly.add.
        String node = "allium.tfly." + change.name().toLowerCase(Locale.ROOT);
        if (!sender.hasPermission(node)) {
            UtilitySupport.send(this.plugin, sender, Messages.NO_PERMISSION, "{cmd}",
                    "fly " + args[1].toLowerCase(Locale.ROOT));
            return;
        }
        // Reset keeps zero seconds and never parses a time argument.
        long seconds = 0;
        if (change != TimedFlight.Change.RESET) {
            OptionalLong parsed = parseSeconds(args[2]);
            if (parsed.isEmpty()) {
                UtilitySupport.send(this.plugin, sender, Messages.TFLY_INVALID_TIME, "{input}", args[2]);
                return;
            }
            seconds = parsed.getAsLong();
        }
        // Looked up only after the arguments and permission pass, so bad input is reported before
        // any storage problem.
        TimedFlight flight = this.timed.get();
        if (flight == null) {
            UtilitySupport.send(this.plugin, sender, Messages.TFLY_STORAGE);
            return;
        }
        // Copied into an effectively final local so the callback lambda can capture it.
        long amount = seconds;
        resolve(sender, args[0], (id, name) -> flight.change(id, change, amount, total -> {
            // An empty total is treated as a storage failure and reported as such.
            if (total.isEmpty()) {
                UtilitySupport.send(this.plugin, sender, Messages.TFLY_STORAGE);
                return;
            }
            String shown = time(total.getAsLong());
            UtilitySupport.send(this.plugin, sender, Messages.TFLY_CHANGED, "{player}", name, "{time}", shown);
            // The target is notified only if online and not the sender; the audit entry records
            // action, target UUID, requested amount and the new total.
            Player online = this.plugin.getServer().getPlayer(id);
            if (online != null && online != sender) {
                UtilitySupport.send(this.plugin, online, Messages.TFLY_NOTIFY, "{time}", shown);
            }
            UtilitySupport.audit(this.plugin, sender, "tfly_"
                    + change.name().toLowerCase(Locale.ROOT), "target=" + id
                    + " amount=" + amount + " total=" + total.getAsLong());
        }));
    }

    /**
     * An exact-name online player the sender can see is used directly. Anyone else, including an
     * online player hidden from the sender, goes to the name lookup, which is only tried for names
     * of 1 to 16 letters, digits or underscores. The lookup result is handed back through the
     * scheduler's runOnServer.
     */
    private void resolve(CommandSender sender, String raw, BiConsumer<UUID, String> then) {
        Player online = this.plugin.getServer().getPlayerExact(raw);
        if (online != null && PlayerNameVisibility.canSeeTarget(sender, online)) {
            then.accept(online.getUniqueId(), online.getName());
            return;
        }
        PlayerNameService names = this.plugin.getPlayerNames();
        if (names == null || !raw.matches("[A-Za-z0-9_]{1,16}")) {
            UtilitySupport.send(this.plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", raw);
            return;
        }
        names.resolve(raw).whenComplete((found, error) -> this.plugin.getScheduler().runOnServer(() -> {
            // A failed lookup, a null result and an empty result all produce the same not-found
            // message.
            if (error != null || found == null || found.isEmpty()) {
                UtilitySupport.send(this.plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", raw);
                return;
            }
            then.accept(found.get().uuid(), found.get().name());
        }));
    }

    /**
     * Plain input of one to nine digits is taken as seconds, so "90" gives 90. Other text goes
     * through DurationParser and must come to at least one second; the milliseconds are truncated,
     * so 1500 ms gives 1 and 900 ms gives empty.
     */
    static OptionalLong parseSeconds(@Nullable String raw) {
        if (raw == null) {
            return OptionalLong.empty();
        }
        String text = raw.trim();
        if (text.matches("[0-9]{1,9}")) {
            return OptionalLong.of(Long.parseLong(text));
        }
        OptionalLong millis = DurationParser.parseMillis(text);
        return millis.isPresent() && millis.getAsLong() >= 1000L
                ? OptionalLong.of(millis.getAsLong() / 1000L) : OptionalLong.empty();
    }

    private static String time(long seconds) {
        return PlaceholderFormats.duration(seconds);
    }
}
