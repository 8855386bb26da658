/*
 * Serves three commands from one handler, chosen by the spec's canonical name. "broadcast" sends
 * free text to everyone and "broadcastworld" sends it to one named world. Any other name, such as
 * "broadcasts", shows scheduler status or sends a named or next configured broadcast. Delivery,
 * naming and settings all come from the injected BroadcastService. This class parses arguments,
 * resolves worlds and aliases, and turns results into messages. Tab completion uses the same name
 * checks, and it first requires the spec's base permission.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.broadcast.BroadcastService;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.generator.WorldInfo;

public final class BroadcastCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final CommandSpec spec;
    private final BroadcastService service;

    public BroadcastCommand(PluginStart plugin, CommandSpec spec, BroadcastService service) {
        this.plugin = plugin;
        this.spec = spec;
        this.service = service;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (spec.canonicalName().equals("broadcast")) {
            // The arguments are joined and trimmed. Input that is only spaces becomes empty and
            // gets a usage error.
            String message = String.join(" ", args).trim();
            if (message.isEmpty()) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            service.announce(sender, message);
            return;
        }
        if (spec.canonicalName().equals("broadcastworld")) {
            // Needs a world name plus at least one word of message.
            if (args.length < 2) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // The lookup uses the argument exactly as typed, while tab completion matches world
            // names ignoring case.
            World world = plugin.getServer().getWorld(args[0]);
            if (world == null) {
                UtilitySupport.send(plugin, sender, Messages.WORLD_NOT_FOUND, "{world}", args[0]);
                return;
            }
            // Unlike the global broadcast, this message is joined but not trimmed.
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            service.announce(sender, message, world);
            return;
        }
        // Reached for every spec name other than the two above. With no arguments it shows status.
        if (args.length == 0) {
            status(sender);
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "send" -> {
                if (args.length != 2) {
                    context.sendInvalidArgs("/broadcasts send <name>");
                    return;
                }
                // When a document is loaded, an alias is resolved to its primary name; otherwise
                // the raw argument is used. A failure reports the name as typed, while success
                // reports the resolved name.
                String canonical = service.file().document() == null ? args[1]
                    : service.file().document().primaryName(args[1]).orElse(args[1]);
                if (!service.send(canonical)) {
                    UtilitySupport.send(plugin, sender, Messages.BROADCASTS_UNKNOWN, "{name}", args[1]);
                    return;
                }
                UtilitySupport.send(plugin, sender, Messages.BROADCASTS_SENT, "{name}", canonical);
            }
            case "next" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs("/broadcasts next");
                    return;
                }
                Optional<String> next = service.next();
                // An empty queue and a failed send both get the same "broadcasts.txt is empty"
                // message.
                if (next.isEmpty() || !service.send(next.get())) {
                    UtilitySupport.send(plugin, sender, Messages.CUSTOMTEXT_EMPTY, "{file}", "broadcasts.txt");
                    return;
                }
                UtilitySupport.send(plugin, sender, Messages.BROADCASTS_SENT, "{name}", next.get());
            }
            default -> context.sendInvalidArgs(spec.selfUsage());
        }
    }

    /**
     * Reports the enabled state as resolved message text, the interval in seconds, the order in
     * lowercase, the minimum player count, and the broadcast names joined with commas, or "-" when
     * there are none.
     */
    private void status(CommandSender sender) {
        BroadcastService.Settings settings = service.settings();
        List<String> names = service.broadcasts();
        String state = plugin.getMessageManager().resolve(settings.enabled() ? Messages.BROADCASTS_ON : Messages.BROADCASTS_OFF);
        UtilitySupport.send(plugin, sender, Messages.BROADCASTS_STATUS,
            "{state}", state,
            "{interval}", Long.toString(settings.intervalSeconds()),
            "{order}", settings.order().name().toLowerCase(Locale.ROOT),
            "{minimum}", Integer.toString(settings.minimumPlayers()),
            "{broadcasts}", names.isEmpty() ? "-" : String.join(", ", names));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(spec.basePermission())) {
            return List.of();
        }
        if (spec.canonicalName().equals("broadcastworld") && args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            // World suggestions match the lowercased prefix without regard to case and come back
            // sorted.
            return plugin.getServer().getWorlds().stream()
                .map(WorldInfo::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .toList();
        }
        if (!spec.canonicalName().equals("broadcasts")) {
            return List.of();
        }
        if (args.length == 1) {
            // Suggests the subcommands "send" and "next" that start with the lowercased first
            // argument.
            return List.of("send", "next").stream()
                .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            // Broadcast names are compared case-sensitively against the lowercased prefix and
            // returned in the service's order, unsorted.
            return service.broadcasts().stream().filter(name -> name.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
