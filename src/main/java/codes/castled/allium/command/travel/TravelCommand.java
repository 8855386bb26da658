/*
 * One handler serves the home, bed and warp commands, choosing the behavior from
 * `spec.canonicalName()` and passing all real work to `TravelService`. "warpinfo" and the
 * two-argument form of "warp" are handled before the player check, so other senders can use them;
 * every other path needs a player. An argument in "owner:name" form sends home, delhome and
 * renamehome to the service's `*Other` methods. Names starting with "set" or "del" map to set and
 * delete, and any name containing "warp" is treated as a warp command.
 */
package codes.castled.allium.command.travel;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.travel.TravelService;

import org.bukkit.entity.Player;

/** Player-facing home, bed, and warp command. */
public final class TravelCommand implements SpecCommandHandler {
    private final TravelService service;
    private final CommandSpec spec;

    public TravelCommand(TravelService service, CommandSpec spec) {
        this.service = service;
        this.spec = spec;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Dispatch keys off the canonical name, so an alias behaves exactly like its command.
        String command = spec.canonicalName();
        var args = context.args();
        if (command.equals("warpinfo")) {
            if (args.length != 1) {
                context.sendInvalidArgs(spec.selfUsage());
            } else {
                service.warpInfo(context.sender(), args[0]);
            }
            return;
        }
        // Both arguments are forwarded as-is to `warpOther`.
        if (command.equals("warp") && args.length == 2) {
            service.warpOther(context.sender(), args[0], args[1]);
            return;
        }
        if (!(context.sender() instanceof Player player)) {
            context.plugin().getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        // `warp` is computed once and reused below, both for the argument rules and as a flag to
        // the service.
        boolean warp = command.contains("warp");
        if (command.equals("bed")) {
            if (args.length != 0) {
                context.sendInvalidArgs(spec.selfUsage());
            } else {
                service.bed(player);
            }
            return;
        }
        if (command.equals("renamehome")) {
            if (args.length != 2) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            // `separator > 0` requires a non-empty owner part, so ":x" is renamed as a plain home
            // called ":x". Splitting with a limit of 2 keeps later colons in the name: "alex:a:b"
            // gives owner "alex" and name "a:b".
            int separator = args[0].indexOf(':');
            if (separator > 0) {
                String[] qualified = args[0].split(":", 2);
                service.renameOther(player, qualified[0], qualified[1], args[1]);
            } else {
                service.rename(player, args[0], args[1]);
            }
            return;
        }
        if (!command.equals("homes") && !command.equals("warps")) {
            // The same "owner:name" form applies to home and delhome when exactly one argument is
            // given.
            if ((command.equals("home") || command.equals("delhome")) && args.length == 1
                    && args[0].indexOf(':') > 0) {
                var target = args[0].split(":", 2);
                if (command.equals("home")) {
                    service.useOther(player, target[0], target[1]);
                } else {
                    service.deleteOther(player, target[0], target[1]);
                }
                return;
            }
            boolean set = command.startsWith("set");
            // Set commands may take a second argument, which must be "confirm". It reaches the
            // service as a true flag, so "sethome base confirm" passes true.
            int maxArgs = set ? 2 : 1;
            // Warp commands need a name, while home commands with no argument default to "home".
            if (args.length > maxArgs || (warp && args.length == 0) ||
                    (args.length == 2 && !args[1].equalsIgnoreCase("confirm"))) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            String name = args.length == 0 ? "home" : args[0];
            if (set) {
                service.set(player, name, warp, args.length == 2);
            } else if (command.startsWith("del")) {
                service.delete(player, name, warp);
            } else {
                service.use(player, name, warp);
            }
            return;
        }
        // Only "homes" and "warps" reach here. "homes" with one argument lists that player's
        // homes, while "warps" with an argument is rejected below.
        if (!warp && args.length == 1) {
            service.listOther(player, args[0]);
            return;
        }
        if (args.length != 0) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        service.list(player, warp);
    }
}
