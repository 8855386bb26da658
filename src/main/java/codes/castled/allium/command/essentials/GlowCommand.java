/*
 * Lets a player pick a glow colour, rainbow, off, or a spectator-only toggle for themselves or for
 * a named player, using a GlowService fetched from a supplier on each run. Colours must be keys of
 * GlowService.COLORS or "rainbow", and each needs a permission node checked by allowed. After a
 * colour is set, the target is told if the glow is overridden or is held back until spectator
 * mode. complete offers tab suggestions under the same permission rules.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.glow.GlowService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class GlowCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final Supplier<GlowService> glow;

    public GlowCommand(PluginStart plugin, Supplier<GlowService> glow) {
        this.plugin = plugin;
        this.glow = glow;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.GLOW;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        GlowService service = this.glow.get();
        // A missing service is answered with usage text, the same as a wrong argument count.
        if (args.length == 0 || args.length > 2 || service == null) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Lowercased with spaces turned into underscores before matching.
        String choice = args[0].toLowerCase(Locale.ROOT).replace(' ', '_');
        Player target = target(context, args);
        if (target == null) {
            return;
        }
        boolean self = target == sender;
        switch (choice) {
            // Clearing passes a null choice to the service.
            case "off", "none", "remove" -> {
                service.choose(target, null);
                send(sender, self ? Messages.GLOW_OFF : Messages.GLOW_OFF_OTHER,
                        "{player}", target.getName());
                if (!self) {
                    send(target, Messages.GLOW_OFF);
                }
            }
            case "spectator" -> {
                // Spectator-only mode is gated by the spectator game-mode node, not by a glow
                // node.
                if (!sender.hasPermission("allium.gamemode.spectator")) {
                    send(sender, Messages.NO_PERMISSION);
                    return;
                }
                // Returns the new state, which picks the on or off messages.
                boolean on = service.toggleSpectatorOnly(target);
                send(target, on ? Messages.GLOW_SPECTATOR_ON : Messages.GLOW_SPECTATOR_OFF);
                if (!self) {
                    send(sender, on ? Messages.GLOW_SPECTATOR_ON_OTHER
                            : Messages.GLOW_SPECTATOR_OFF_OTHER, "{player}", target.getName());
                }
            }
            default -> {
                // Unknown input is echoed as typed, with the full list of colour keys.
                if (!choice.equals("rainbow") && !GlowService.COLORS.containsKey(choice)) {
                    send(sender, Messages.GLOW_INVALID, "{color}", args[0], "{colors}",
                            String.join(", ", GlowService.COLORS.keySet()));
                    return;
                }
                if (!allowed(sender, choice)) {
                    send(sender, Messages.GLOW_COLOR_DENIED, "{color}",
                            GlowService.display(choice));
                    return;
                }
                service.choose(target, choice);
                String shown = GlowService.display(choice);
                send(sender, self ? Messages.GLOW_SET : Messages.GLOW_SET_OTHER,
                        "{color}", shown, "{player}", target.getName());
                if (!self) {
                    send(target, Messages.GLOW_SET, "{color}", shown);
                }
                // The overridden warning takes precedence; the held warning is shown only for
                // spectator-only glow on a target not in spectator mode.
                if (service.overridden(target)) {
                    send(target, Messages.GLOW_OVERRIDDEN);
                } else if (service.spectatorOnly(target)
                        && target.getGameMode() != GameMode.SPECTATOR) {
                    send(target, Messages.GLOW_HELD);
                }
            }
        }
    }

    /**
     * One argument means the sender themselves, and a console sender gets the console usage
     * instead. Two arguments need allium.glow.others and an exact online name the sender can see.
     * A hidden player is reported as not found, the same as an absent one.
     */
    private Player target(BukkitCommandContext context, String[] args) {
        CommandSender sender = context.sender();
        if (args.length == 1) {
            if (sender instanceof Player player) {
                return player;
            }
            context.sendInvalidArgs(spec().consoleUsage());
            return null;
        }
        if (!sender.hasPermission("allium.glow.others")) {
            send(sender, Messages.NO_PERMISSION);
            return null;
        }
        Player target = this.plugin.getServer().getPlayerExact(args[1]);
        if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[1]);
            return null;
        }
        return target;
    }

    /**
     * Rainbow is granted only by its own node. A colour is granted by its own node or by
     * allium.glow.*, so the wildcard alone does not allow rainbow.
     */
    static boolean allowed(CommandSender sender, String choice) {
        if (choice.equals("rainbow")) {
            return sender.hasPermission("allium.glow.rainbow");
        }
        return sender.hasPermission("allium.glow." + choice)
                || sender.hasPermission("allium.glow.*");
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.glow")) {
            return List.of();
        }
        // First-argument suggestions list the permitted colours, then rainbow, off and, with the
        // spectator node, spectator. They are filtered by the lowercased typed prefix.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String name : GlowService.COLORS.keySet()) {
                if (allowed(sender, name)) {
                    out.add(name);
                }
            }
            if (allowed(sender, "rainbow")) {
                out.add("rainbow");
            }
            out.add("off");
            if (sender.hasPermission("allium.gamemode.spectator")) {
                out.add("spectator");
            }
            return out.stream().filter(v -> v.startsWith(prefix)).toList();
        }
        // Second-argument suggestions are visible online names matching the prefix
        // case-insensitively, sorted and cut to 50.
        if (args.length == 2 && sender.hasPermission("allium.glow.others")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return this.plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> PlayerNameVisibility.canSee(sender, p))
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted()
                    .limit(50)
                    .toList();
        }
        return List.of();
    }

    private void send(CommandSender to, Messages message, String... args) {
        this.plugin.getMessageManager().send(to, message, args);
    }
}
