/*
 * Sets the game mode of the sender or of a named player from a mode word, after checking a
 * permission node derived from the mode. "toggle" cycles the mode of a player sender. The parse
 * and permission helpers are static and public.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class GamemodeCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public GamemodeCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.GAMEMODE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // "toggle" applies only with one argument and a player sender, cycling survival to
        // creative to adventure and back to survival, with spectator going to survival. "/gamemode
        // toggle Steve" or console use falls to parseGamemode, which returns null for "toggle" and
        // so yields usage text.
        GameMode mode = args[0].equalsIgnoreCase("toggle") && args.length == 1
                && context.sender() instanceof Player player
                ? switch (player.getGameMode()) {
                    case SURVIVAL -> GameMode.CREATIVE;
                    case CREATIVE -> GameMode.ADVENTURE;
                    default -> GameMode.SURVIVAL;
                }
                : parseGamemode(args[0]);
        if (mode == null) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        String modeName = UtilitySupport.titleCase(mode.name());
        // The mode permission is checked before the target is resolved, e.g. creative needs
        // allium.gamemode.creative even for another player.
        if (!context.sender().hasPermission(modePermission(mode))) {
            this.plugin.getMessageManager().send(context.sender(), Messages.GAMEMODE_MODE_DENIED,
                    "{mode}", modeName);
            return;
        }
        Player target = context.resolveSelfOrTarget(1);
        if (target == null) {
            return;
        }
        target.setGameMode(mode);
        if (target != context.sender()) {
            context.sendOutcome(context.sender(), "other", "{player}", target.getName(),
                    "{mode}", modeName);
        }
        // The target always gets the self message; the sender also gets the other message when it
        // is someone else.
        context.sendOutcome(target, "self", "{mode}", modeName);
    }

    public static String modePermission(GameMode mode) {
        return "allium.gamemode." + mode.name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static GameMode parseGamemode(String input) {
        if (input == null) {
            return null;
        }
        // Numbers, short letters and full names match case-insensitively, so "SP" gives spectator;
        // anything else gives null.
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }
}
