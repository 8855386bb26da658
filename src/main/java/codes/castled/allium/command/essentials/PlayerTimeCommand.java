/*
 * Handles /ptime, which views, sets or resets a per-player sky time for one player, the sender, or
 * every visible online player. execute sends reserved words to the query or reset paths, and
 * treats anything else as a time token, where a leading '@' means a fixed time rather than one
 * relative to the world clock. The query, reset and set paths all follow the same pattern: an
 * absent target means the sender, "*" means all players the sender can see, and a name goes
 * through resolveTarget. Acting on "*" or on another player requires the others permission.
 * applyTime turns a requested relative time into the offset form the player-time API stores, and
 * sendPlayerStatus reads that state back to classify it.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.WorldTimeParser;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalLong;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /ptime}: per-player sky time override.
 *
 * <p>Forms (positional dispatch):
 *
 * <ul>
 *   <li>{@code /ptime} → own status (player) or every visible online player (console).</li>
 *   <li>{@code /ptime list} / {@code get} / {@code show} / {@code display} [player|*] → status.</li>
 *   <li>{@code /ptime reset [player|*]} → restore normal sky time.</li>
 *   <li>{@code /ptime <time> [player|*]} → time relative to the world clock.</li>
 *   <li>{@code /ptime @<time> [player|*]} → pin a fixed time.</li>
 * </ul>
 */
public final class PlayerTimeCommand implements SpecCommandHandler {
    /**
     * Tab completions for the first argument offer list, reset and named times, each both plain
     * (relative) and with '@' (fixed). The get, show and display aliases are accepted but not
     * suggested.
     */
    private static final List<String> FIRST_SUGGESTIONS = List.of(
            "list", "reset",
            "day", "noon", "sunset", "night", "midnight", "sunrise", "dawn",
            "@day", "@noon", "@sunset", "@night", "@midnight", "@sunrise", "@dawn");

    private final PluginStart plugin;

    public PlayerTimeCommand(PluginStart plugin) {
        // A null plugin fails here at construction rather than later during a command.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PTIME;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The usage shown depends on whether the sender is a player.
        if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        // Bare /ptime shows the sender's own status, or all visible players for a non-player
        // sender.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                sendPlayerStatus(sender, player);
            } else {
                listAllPlayers(sender);
            }
            return;
        }

        // Keyword matching uses the lower-cased copy, while the '@' check and time parsing use the
        // trimmed original.
        String first = args[0].trim();
        String lower = first.toLowerCase(Locale.ROOT);

        // Keywords are checked before time parsing, so "list", "get", "show", "display" and
        // "reset" are never parsed as times.
        if (lower.equals("list") || lower.equals("get") || lower.equals("show") || lower.equals("display")) {
            handleQuery(context, lower, args.length == 2 ? args[1] : null);
            return;
        }
        if (lower.equals("reset")) {
            handleReset(context, args.length == 2 ? args[1] : null);
            return;
        }

        // For example, "@noon" gives fixed=true with token "noon", and "noon" gives fixed=false
        // with the same token.
        boolean fixed = first.startsWith("@");
        String timeToken = fixed ? first.substring(1) : first;
        OptionalLong parsed = WorldTimeParser.parseTimeTicks(timeToken);
        if (parsed.isEmpty()) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        handleSet(context, parsed.getAsLong(), fixed, args.length == 2 ? args[1] : null);
    }

    private void handleQuery(BukkitCommandContext context, String verb, String targetArg) {
        CommandSender sender = context.sender();
        if (targetArg == null) {
            if (sender instanceof Player player) {
                // Only "list" with no target widens to every visible player, and only for players
                // with the others permission; get, show and display show the player's own status.
                if (verb.equals("list") && sender.hasPermission(spec().othersPermission())) {
                    listAllPlayers(sender);
                } else {
                    sendPlayerStatus(sender, player);
                }
            } else {
                listAllPlayers(sender);
            }
            return;
        }
        // "*" always needs the others permission, even though it also covers the sender.
        if ("*".equals(targetArg)) {
            if (!requireOthersPermission(sender)) {
                return;
            }
            listAllPlayers(sender);
            return;
        }
        Player target = resolveTarget(sender, targetArg);
        if (target == null) {
            return;
        }
        sendPlayerStatus(sender, target);
    }

    /**
     * Unlike the player-target form of handleSet, a non-player reset with no target gets a literal
     * usage string rather than the spec's console usage.
     */
    private void handleReset(BukkitCommandContext context, String targetArg) {
        CommandSender sender = context.sender();
        if (targetArg == null) {
            if (sender instanceof Player player) {
                player.resetPlayerTime();
                UtilitySupport.send(plugin, player, Messages.UTILITY_PTIME_RESET_SELF);
                UtilitySupport.audit(plugin, sender, "ptime", "target=" + player.getName() + " mode=reset");
                return;
            }
            context.sendInvalidArgs("/ptime reset <player|*>");
            return;
        }
        if ("*".equals(targetArg)) {
            if (!requireOthersPermission(sender)) {
                return;
            }
            // The sender, if listed, is reset too but receives only the summary message, because
            // the per-target notice skips the sender.
            List<Player> targets = visibleOnlinePlayers(sender);
            if (targets.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_LIST_EMPTY);
                return;
            }
            for (Player target : targets) {
                target.resetPlayerTime();
                if (!target.equals(sender)) {
                    UtilitySupport.send(plugin, target, Messages.UTILITY_PTIME_RESET_SELF);
                }
            }
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_RESET_ALL,
                    "{count}", Integer.toString(targets.size()));
            UtilitySupport.audit(plugin, sender, "ptime",
                    "target=* count=" + targets.size() + " mode=reset");
            return;
        }

        Player target = resolveTarget(sender, targetArg);
        if (target == null) {
            return;
        }
        target.resetPlayerTime();
        if (target.equals(sender)) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_PTIME_RESET_SELF);
        } else {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_RESET_OTHER, "{player}", target.getName());
            UtilitySupport.send(plugin, target, Messages.UTILITY_PTIME_RESET_SELF);
        }
        // Resetting one's own time is audited as well, unlike the self cases of /more and /nv.
        UtilitySupport.audit(plugin, sender, "ptime", "target=" + target.getName() + " mode=reset");
    }

    private void handleSet(BukkitCommandContext context, long ticks, boolean fixed, String targetArg) {
        CommandSender sender = context.sender();
        // The formatted time comes from the requested ticks, so messages show the time asked for,
        // not the stored offset.
        String formatted = WorldTimeParser.formatTime(ticks);
        if (targetArg == null) {
            if (sender instanceof Player player) {
                applyTime(player, ticks, fixed);
                UtilitySupport.send(plugin, player,
                        fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                        "{time}", formatted);
                UtilitySupport.audit(plugin, sender, "ptime",
                        "target=" + player.getName() + " ticks=" + ticks + " fixed=" + fixed);
                return;
            }
            // A non-player sender must name a target or "*".
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        if ("*".equals(targetArg)) {
            if (!requireOthersPermission(sender)) {
                return;
            }
            // Every visible player gets the same requested time; with relative mode each offset is
            // computed from that player's own world clock.
            List<Player> targets = visibleOnlinePlayers(sender);
            if (targets.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_LIST_EMPTY);
                return;
            }
            for (Player target : targets) {
                applyTime(target, ticks, fixed);
                if (!target.equals(sender)) {
                    UtilitySupport.send(plugin, target,
                            fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                            "{time}", formatted);
                }
            }
            UtilitySupport.send(plugin, sender,
                    fixed ? Messages.UTILITY_PTIME_SET_FIXED_ALL : Messages.UTILITY_PTIME_SET_ALL,
                    "{time}", formatted, "{count}", Integer.toString(targets.size()));
            UtilitySupport.audit(plugin, sender, "ptime",
                    "target=* count=" + targets.size() + " ticks=" + ticks + " fixed=" + fixed);
            return;
        }
        Player target = resolveTarget(sender, targetArg);
        if (target == null) {
            return;
        }
        applyTime(target, ticks, fixed);
        if (target.equals(sender)) {
            UtilitySupport.send(plugin, target,
                    fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                    "{time}", formatted);
        } else {
            UtilitySupport.send(plugin, sender,
                    fixed ? Messages.UTILITY_PTIME_SET_FIXED_OTHER : Messages.UTILITY_PTIME_SET_OTHER,
                    "{player}", target.getName(), "{time}", formatted);
            UtilitySupport.send(plugin, target,
                    fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                    "{time}", formatted);
        }
        UtilitySupport.audit(plugin, sender, "ptime",
                "target=" + target.getName() + " ticks=" + ticks + " fixed=" + fixed);
    }

    private static void applyTime(Player target, long ticks, boolean fixed) {
        if (fixed) {
            // A fixed time is stored as an absolute time with the relative flag off, so it does
            // not follow the world clock.
            target.setPlayerTime(ticks, false);
            return;
        }
        // Relative mode stores an offset from the world clock, normalized into [0, 24000).
        long worldTime = target.getWorld() == null ? 0L : target.getWorld().getTime();
        // The double modulo keeps the result non-negative. For example, with world time 30000 and
        // a request of 18000: 30000 % 24000 = 6000, 18000 - 6000 = 12000, so the offset is 12000.
        // A request of 0 at world time 6000 gives -6000, plus 24000 is 18000, so the offset is
        // 18000.
        long offset = ((ticks - (worldTime % 24000L)) % 24000L + 24000L) % 24000L;
        target.setPlayerTime(offset, true);
    }

    private void listAllPlayers(CommandSender sender) {
        List<Player> targets = visibleOnlinePlayers(sender);
        // An empty list sends one "empty" message instead of nothing.
        if (targets.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_LIST_EMPTY);
            return;
        }
        for (Player target : targets) {
            sendPlayerStatus(sender, target);
        }
    }

    private void sendPlayerStatus(CommandSender viewer, Player target) {
        String formatted = WorldTimeParser.formatTime(target.getPlayerTime());
        boolean relative = target.isPlayerTimeRelative();
        long offset = target.getPlayerTimeOffset();
        Messages message;
        // A non-relative time is reported as fixed, a relative time with zero offset as normal,
        // and any other relative time as relative. A relative set that happens to land on offset 0
        // is therefore reported as normal.
        if (!relative) {
            message = Messages.UTILITY_PTIME_STATUS_FIXED;
        } else if (offset == 0L) {
            message = Messages.UTILITY_PTIME_STATUS_NORMAL;
        } else {
            message = Messages.UTILITY_PTIME_STATUS_RELATIVE;
        }
        UtilitySupport.send(plugin, viewer, message, "{player}", target.getName(), "{time}", formatted);
    }

    private boolean requireOthersPermission(CommandSender sender) {
        String others = spec().othersPermission();
        // A null others permission means no extra restriction.
        if (others != null && !sender.hasPermission(others)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", spec().canonicalName());
            return false;
        }
        return true;
    }

    private Player resolveTarget(CommandSender sender, String targetArg) {
        // A name that matches the sender's own name, ignoring case, skips the first permission
        // check, so a player can target themselves without the others permission.
        boolean targetingSelf = sender instanceof Player p && p.getName() != null
                && p.getName().equalsIgnoreCase(targetArg);
        if (!targetingSelf && !requireOthersPermission(sender)) {
            return null;
        }
        // A null result from the lookup is passed back, and callers then stop.
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, targetArg);
        // Permission is checked again against the player actually resolved, so a lookup that lands
        // on someone other than the sender still needs the others permission.
        if (target != null && !target.equals(sender) && !requireOthersPermission(sender)) {
            return null;
        }
        return target;
    }

    private List<Player> visibleOnlinePlayers(CommandSender viewer) {
        // A null server or player collection yields an empty list, which callers report as
        // "empty".
        if (plugin.getServer() == null || plugin.getServer().getOnlinePlayers() == null) {
            return List.of();
        }
        List<Player> out = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online == null) {
                continue;
            }
            // Null entries are skipped, and players the viewer cannot see are left out, so "*"
            // never reaches hidden players.
            if (PlayerNameVisibility.canSeeTarget(viewer, online)) {
                out.add(online);
            }
        }
        // Sorting by lower-cased name gives a stable, case-insensitive order; a null name sorts as
        // the empty string.
        out.sort(Comparator.comparing(p -> p.getName() == null ? "" : p.getName().toLowerCase(Locale.ROOT)));
        return out;
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(spec().basePermission())) {
            return List.of();
        }
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return FIRST_SUGGESTIONS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // A second-argument suggestion is offered only with the others permission: "*" and visible
        // online names, each matched by case-insensitive prefix.
        if (args.length == 2 && sender.hasPermission(spec().othersPermission())) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            if ("*".startsWith(prefix)) {
                out.add("*");
            }
            for (String name : BukkitCommandRenderer.collectVisibleOnlinePlayers(plugin.getServer(), sender)) {
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    out.add(name);
                }
            }
            return out;
        }
        return List.of();
    }
}
