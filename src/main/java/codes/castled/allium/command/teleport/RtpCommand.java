/*
 * Handles the rtp command. The first argument chooses the info, list or biome subcommand;
 * otherwise up to two arguments are read as a location and/or a target player. The target player
 * needs the "others" permission and must be visible to the sender. Every accepted request is
 * passed to RtpService. A separate completion method suggests location names, subcommands, biome
 * keys and visible player names, depending on the sender's permissions.
 */
package codes.castled.allium.command.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.rtp.RtpService;
import codes.castled.allium.rtp.RtpSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RtpCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final RtpService rtp;

    public RtpCommand(PluginStart plugin, RtpService rtp) {
        this.plugin = plugin;
        this.rtp = rtp;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.RTP;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // "info" matches case-insensitively and takes at most one location name.
        if (args.length >= 1 && args[0].equalsIgnoreCase("info")) {
            if (args.length > 2) {
                context.sendInvalidArgs("/rtp info [location]");
                return;
            }
            rtp.info(sender, args.length == 2 ? args[1] : null);
            return;
        }
        // "list" is taken only when it is the sole argument; "list extra" falls through and is
        // read as location "list" with target "extra".
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            rtp.list(sender);
            return;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("biome")) {
            biome(context, sender, args);
            return;
        }
        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        String location = null;
        String targetName = null;
        // With two arguments, the first is always the location and the second the target.
        if (args.length == 2) {
            location = args[0];
            targetName = args[1];
        } else if (args.length == 1) {
            // With one argument, a player means a location, while a non-player sender must be
            // naming a target.
            if (sender instanceof Player) {
                location = args[0];
            } else {
                targetName = args[0];
            }
        }
        Player target;
        if (targetName == null) {
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = player;
        } else {
            // Naming a target requires the others permission, even if the name is the sender's
            // own.
            if (!sender.hasPermission("allium.rtp.others")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                return;
            }
            target = plugin.getServer().getPlayerExact(targetName);
            // A hidden player gets the same not-found message as an absent one, so the reply does
            // not reveal that the player is online.
            if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                return;
            }
        }
        rtp.random(sender, target, location);
    }

    private void biome(BukkitCommandContext context, CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        if (!sender.hasPermission("allium.rtp.biome")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Accepts "biome <list>" with an optional location as the third argument.
        if (args.length < 2 || args.length > 3) {
            context.sendInvalidArgs("/rtp biome <biome[,biome...]> [location]");
            return;
        }
        Set<String> wanted = new LinkedHashSet<>();
        List<String> known = rtp.biomeKeys();
        // Blank entries from doubled or trailing commas are skipped, so "plains,,desert" yields
        // two keys. The first unknown entry aborts the whole request and echoes the trimmed raw
        // text.
        for (String raw : args[1].split(",")) {
            if (raw.isBlank()) {
                continue;
            }
            String key = RtpSettings.biomeKey(raw);
            // Without a known biome list, any well-formed key is accepted.
            if (known.isEmpty() ? !key.matches("[a-z0-9_./-]{1,64}") : !known.contains(key)) {
                plugin.getMessageManager().send(sender, Messages.RTP_UNKNOWN_BIOME, "{biome}", raw.trim());
                return;
            }
            wanted.add(key);
        }
        // Input made only of commas, such as ",", leaves no keys and gets the usage message.
        if (wanted.isEmpty()) {
            context.sendInvalidArgs("/rtp biome <biome[,biome...]> [location]");
            return;
        }
        // The player is both sender and target, and the insertion-ordered set is passed as an
        // immutable copy.
        rtp.random(player, player, args.length == 3 ? args[2] : null, Set.copyOf(wanted));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Senders with neither the base nor the others permission get no suggestions at all.
        if (args.length == 0 || (!sender.hasPermission("allium.rtp") && !sender.hasPermission("allium.rtp.others"))) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length >= 2 && args[0].equalsIgnoreCase("biome")) {
            if (!sender.hasPermission("allium.rtp.biome")) {
                return List.of();
            }
            // The third argument of biome is a location name.
            if (args.length == 3) {
                return rtp.names().stream().filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)).limit(64).toList();
            }
            if (args.length != 2) {
                return List.of();
            }
            // Complete only the last entry of the comma-separated biome list.
            int comma = args[1].lastIndexOf(',');
            String before = comma < 0 ? "" : args[1].substring(0, comma + 1);
            String partial = args[1].substring(comma + 1).toLowerCase(Locale.ROOT);
            return rtp.biomeKeys().stream().filter(key -> key.startsWith(partial)).map(key -> before + key)
                    .limit(64).toList();
        }
        if (args.length == 1) {
            values.addAll(rtp.names());
            values.add("info");
            values.add("list");
            if (sender.hasPermission("allium.rtp.biome")) {
                values.add("biome");
            }
            // Only non-player senders can name a target as the first argument, so only they see
            // player names here.
            if (!(sender instanceof Player) && sender.hasPermission("allium.rtp.others")) {
                onlineNames(sender, values);
            }
        } else if (args.length == 2) {
            // The second argument is a location after "info" and a target player otherwise.
            if (args[0].equalsIgnoreCase("info")) {
                values.addAll(rtp.names());
            } else if (sender.hasPermission("allium.rtp.others")) {
                onlineNames(sender, values);
            }
        }
        // Matching is case-insensitive, duplicates are removed, and at most 64 values are
        // returned.
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().limit(64).toList();
    }

    private void onlineNames(CommandSender sender, List<String> out) {
        // Only names the sender can see are appended.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (PlayerNameVisibility.canSeeTarget(sender, online)) {
                out.add(online.getName());
            }
        }
    }
}
