/*
 * Passes execution straight to RtpService.set with the raw arguments and the invalid-usage
 * callback. Completion suggests location names first, then a property name, then sample values for
 * that property.
 */
package codes.castled.allium.command.teleport;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.rtp.RtpService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;

public final class SetTprCommand implements SpecCommandHandler {

    private final RtpService rtp;
    /**
     * Queried on every completion of a world value, so the list reflects the worlds at that
     * moment.
     */
    private final Supplier<List<String>> worlds;

    public SetTprCommand(RtpService rtp, Supplier<List<String>> worlds) {
        this.rtp = rtp;
        this.worlds = worlds;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SETTPR;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        rtp.set(context.sender(), context.args(), context::sendInvalidArgs);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || !sender.hasPermission("allium.settpr")) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            values.addAll(rtp.names());
        } else if (args.length == 2) {
            values.addAll(List.of("center", "minrange", "maxrange", "shape", "miny", "maxy", "world", "remove"));
        } else if (args.length == 3) {
            // The property is matched case-insensitively; properties such as center or remove get
            // no value suggestions.
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "shape" -> values.addAll(List.of("square", "circle"));
                case "miny", "maxy" -> values.add("none");
                case "world" -> values.addAll(worlds.get());
                case "minrange" -> values.addAll(List.of("0", "100", "500"));
                case "maxrange" -> values.addAll(List.of("1000", "5000", "10000"));
                default -> {
                }
            }
        }
        // Values are prefix-matched case-insensitively, deduplicated and capped at 64.
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().limit(64).toList();
    }
}
