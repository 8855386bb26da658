/*
 * Handles '/pweather', a weather override that only the affected player's client sees, separate
 * from the world's real weather. execute parses at most two arguments and sends them to the query,
 * reset or set paths. Each path takes no target (the sender), '*' (every online player the sender
 * can see) or a player name. Targets other than the sender need the spec's '.others' permission,
 * checked before anything about the target is revealed. Changes message the affected players and
 * the sender and write an audit entry through UtilitySupport, while complete supplies tab
 * suggestions.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/// player-visible weather controller with per-player overlay storm/clear set semantics.
public final class PlayerWeatherCommand implements SpecCommandHandler {
    /// first-argument completions for '/pweather'.
    private static final List<String> FIRST_SUGGESTIONS = List.of("list", "reset", "sun", "clear", "storm", "rain");

    /// owning plugin instance.
    private final PluginStart plugin;

    public PlayerWeatherCommand(PluginStart plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PWEATHER;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // More than two arguments is always invalid; the usage text differs by sender type because
        // the console has no self form of the command.
        if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // With no arguments a player sees only their own status, while the console, having no
        // weather of its own, gets every visible player listed.
        if (args.length == 0) {
            if (sender instanceof Player player) sendPlayerStatus(sender, player);
            else listAllPlayers(sender);
            return;
        }
        // The verb is trimmed and lowercased with Locale.ROOT, so " Storm" becomes "storm"
        // regardless of the server's default locale.
        String lower = args[0].trim().toLowerCase(Locale.ROOT);
        // All four query verbs reach handleQuery, but only "list" behaves differently when no
        // target is given.
        if (lower.equals("list") || lower.equals("get") || lower.equals("show") || lower.equals("display")) {
            handleQuery(lower, sender, args.length == 2 ? args[1] : null);
            return;
        }
        if (lower.equals("reset")) {
            handleReset(context, args.length == 2 ? args[1] : null);
            return;
        }
        // Several words map onto the two overlay values, e.g. "thunder" and "downfall" both give
        // DOWNFALL even though only "storm" and "rain" are suggested; an unknown word yields null
        // and the usage reply.
        WeatherType weather = switch (lower) {
            case "sun", "clear" -> WeatherType.CLEAR;
            case "storm", "rain", "thunder", "downfall" -> WeatherType.DOWNFALL;
            default -> null;
        };
        if (weather == null) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        handleSet(context, weather, args.length == 2 ? args[1] : null);
    }

    /// status query with optional 'list' or target for '.others' holders.
    private void handleQuery(String verb, CommandSender sender, String targetArg) {
        if (targetArg == null) {
            // No target: console can only meaningfully iterate the visible
            // population; players still need the admin tier for 'list'.
            if (sender instanceof Player player) {
                // A player who types "list" without the '.others' permission is not refused but
                // falls back to their own status; "get", "show" and "display" always show their
                // own status here.
                if (verb.equals("list") && sender.hasPermission(spec().othersPermission())) listAllPlayers(sender);
                else sendPlayerStatus(sender, player);
            } else {
                listAllPlayers(sender);
            }
            return;
        }
        // '*' is matched before name resolution, so it never reaches the player lookup.
        if ("*".equals(targetArg)) {
            if (!requireOthersPermission(sender)) return;
            listAllPlayers(sender);
            return;
        }
        Player target = resolveTarget(sender, targetArg);
        if (target == null) return;
        sendPlayerStatus(sender, target);
    }

    /// resets one or every visible player back to the world weather.
    private void handleReset(BukkitCommandContext context, String targetArg) {
        CommandSender sender = context.sender();
        // Without a target only a player can reset, since it resets themselves; the console is
        // given the explicit usage that requires a name or '*'.
        if (targetArg == null) {
            if (sender instanceof Player player) {
                player.resetPlayerWeather();
                UtilitySupport.send(plugin, player, Messages.UTILITY_PWEATHER_RESET_SELF);
                UtilitySupport.audit(plugin, sender, "pweather", "target=" + player.getName() + " weather=reset");
                return;
            }
            context.sendInvalidArgs("/pweather reset <player|*>");
            return;
        }
        if ("*".equals(targetArg)) {
            if (!requireOthersPermission(sender)) return;
            List<Player> targets = visibleOnlinePlayers(sender);
            // An empty visible set sends the empty-list message and returns before any audit entry
            // is written.
            if (targets.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_LIST_EMPTY);
                return;
            }
            for (Player target : targets) {
                target.resetPlayerWeather();
                // The sender, if among the targets, gets no individual message; e.g. three visible
                // players including the sender produce two self messages plus one summary with
                // {count}=3.
                if (!target.equals(sender))
                    UtilitySupport.send(plugin, target, Messages.UTILITY_PWEATHER_RESET_SELF);
            }
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_RESET_ALL, "{count}",
                    Integer.toString(targets.size()));
            UtilitySupport.audit(plugin, sender, "pweather",
                    "target=* count=" + targets.size() + " weather=reset");
            return;
        }
        Player target = resolveTarget(sender, targetArg);
        if (target == null) return;
        target.resetPlayerWeather();
        // Naming yourself yields one self message, while a different target notifies both the
        // sender and the target.
        if (target.equals(sender)) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_PWEATHER_RESET_SELF);
        } else {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_RESET_OTHER, "{player}", target.getName());
            UtilitySupport.send(plugin, target, Messages.UTILITY_PWEATHER_RESET_SELF);
        }
        UtilitySupport.audit(plugin, sender, "pweather", "target=" + target.getName() + " weather=reset");
    }

    /// sets one or every visible player's overlay weather.
    private void handleSet(BukkitCommandContext context, WeatherType weather, String targetArg) {
        CommandSender sender = context.sender();
        // Only CLEAR or DOWNFALL arrive from execute, so every non-clear value takes the storm
        // message variants.
        boolean clear = weather == WeatherType.CLEAR;
        Messages selfMsg   = clear ? Messages.UTILITY_PWEATHER_SET_CLEAR_SELF  : Messages.UTILITY_PWEATHER_SET_STORM_SELF;
        Messages otherMsg  = clear ? Messages.UTILITY_PWEATHER_SET_CLEAR_OTHER : Messages.UTILITY_PWEATHER_SET_STORM_OTHER;
        Messages allMsg    = clear ? Messages.UTILITY_PWEATHER_SET_CLEAR_ALL   : Messages.UTILITY_PWEATHER_SET_STORM_ALL;
        if (targetArg == null) {
            if (sender instanceof Player player) {
                player.setPlayerWeather(weather);
                UtilitySupport.send(plugin, player, selfMsg);
                UtilitySupport.audit(plugin, sender, "pweather",
                        "target=" + player.getName() + " weather=" + weather.name().toLowerCase(Locale.ROOT));
                return;
            }
            // The console has no weather of its own, so setting without a target is answered with
            // the console usage.
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        if ("*".equals(targetArg)) {
            if (!requireOthersPermission(sender)) return;
            List<Player> targets = visibleOnlinePlayers(sender);
            if (targets.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_LIST_EMPTY);
                return;
            }
            for (Player target : targets) {
                target.setPlayerWeather(weather);
                // As in the reset path, the sender is excluded from the per-player messages and
                // instead receives the summary with the count.
                if (!target.equals(sender)) UtilitySupport.send(plugin, target, selfMsg);
            }
            UtilitySupport.send(plugin, sender, allMsg, "{count}", Integer.toString(targets.size()));
            UtilitySupport.audit(plugin, sender, "pweather",
                    "target=* count=" + targets.size() + " weather=" + weather.name().toLowerCase(Locale.ROOT));
            return;
        }
        Player target = resolveTarget(sender, targetArg);
        if (target == null) return;
        target.setPlayerWeather(weather);
        if (target.equals(sender)) {
            UtilitySupport.send(plugin, target, selfMsg);
        } else {
            UtilitySupport.send(plugin, sender, otherMsg, "{player}", target.getName());
            UtilitySupport.send(plugin, target, selfMsg);
        }
        // The audit records the lowercased enum name, e.g. "weather=downfall" even when the player
        // typed "rain".
        UtilitySupport.audit(plugin, sender, "pweather",
                "target=" + target.getName() + " weather=" + weather.name().toLowerCase(Locale.ROOT));
    }

    /// lists every player in the viewer's name-visibility scope.
    private void listAllPlayers(CommandSender sender) {
        List<Player> targets = visibleOnlinePlayers(sender);
        if (targets.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_LIST_EMPTY);
            return;
        }
        for (Player target : targets) sendPlayerStatus(sender, target);
    }

    /// emits the per-player status line based on the current player weather.
    private void sendPlayerStatus(CommandSender viewer, Player target) {
        // A null player weather means no override is set and the player follows the world,
        // reported as normal; any non-CLEAR value is reported as storm.
        WeatherType wt = target.getPlayerWeather();
        Messages message = wt == null ? Messages.UTILITY_PWEATHER_STATUS_NORMAL
                : wt == WeatherType.CLEAR ? Messages.UTILITY_PWEATHER_STATUS_CLEAR
                : Messages.UTILITY_PWEATHER_STATUS_STORM;
        UtilitySupport.send(plugin, viewer, message, "{player}", target.getName());
    }

    /// denies players who lack '.others' before any visibility-dependent work.
    private boolean requireOthersPermission(CommandSender sender) {
        String others = spec().othersPermission();
        // A spec with no '.others' permission has no extra tier, so the check passes for everyone.
        if (others != null && !sender.hasPermission(others)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", spec().canonicalName());
            return false;
        }
        return true;
    }

    /// resolves an exact visible target and enforces '.others' before revealing target existence.
    private Player resolveTarget(CommandSender sender, String targetArg) {
        // Self-targeting is detected by a case-insensitive name match before any lookup, so a
        // player naming themselves never needs '.others'.
        boolean targetingSelf = sender instanceof Player p
                && p.getName() != null && p.getName().equalsIgnoreCase(targetArg);
        // For any other name the permission is checked before the lookup, so an unprivileged
        // sender gets the same no-permission reply whether or not that player is online.
        if (!targetingSelf && !requireOthersPermission(sender)) return null;
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, targetArg);
        // This second check applies when the name matched the sender's own but the lookup resolved
        // a different player, so the '.others' rule still holds.
        if (target != null && !target.equals(sender) && !requireOthersPermission(sender)) return null;
        return target;
    }

    /// returns online players the viewer can see, sorted by name.
    private List<Player> visibleOnlinePlayers(CommandSender viewer) {
        // A missing server or player collection yields an empty list, which callers report with
        // the empty-list message.
        if (plugin.getServer() == null || plugin.getServer().getOnlinePlayers() == null) return List.of();
        List<Player> out = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online != null && PlayerNameVisibility.canSeeTarget(viewer, online)) out.add(online);
        }
        // Sorting is by lowercased name, and a null name sorts as the empty string, so it comes
        // first.
        out.sort(Comparator.comparing(p -> p.getName() == null ? "" : p.getName().toLowerCase(Locale.ROOT)));
        return out;
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Without the base permission no suggestions are offered at all.
        if (!sender.hasPermission(spec().basePermission())) return List.of();
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            // The first argument is prefix-matched against the fixed verbs, e.g. "s" gives "sun"
            // and "storm"; an empty argument list offers every verb.
            return FIRST_SUGGESTIONS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // Target suggestions are offered only to '.others' holders; '*' comes first, then visible
        // names matched case-insensitively, so an empty prefix lists everything.
        if (args.length == 2 && sender.hasPermission(spec().othersPermission())) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            if ("*".startsWith(prefix)) out.add("*");
            for (String name : BukkitCommandRenderer.collectVisibleOnlinePlayers(plugin.getServer(), sender)) {
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(name);
            }
            return out;
        }
        // Beyond the second argument nothing is suggested, since execute rejects more than two.
        return List.of();
    }
}
