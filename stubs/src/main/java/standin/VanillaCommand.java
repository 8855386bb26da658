// Stand-in server part: the few vanilla commands the plug-in checks, mutes or dispatches (/say, /me,
// /msg with /tell and /w, /teammsg with /tm, /save-all), registered under "minecraft:" like the server's own.
package standin;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Five vanilla commands registered under "minecraft", answered with fixed chat text.
 */
final class VanillaCommand extends Command {

    VanillaCommand(String name, List<String> aliases) {
        super(name, "", "/" + name, aliases);
    }

    static void registerAll(StandinCommandMap map) {
        map.register("minecraft", new VanillaCommand("say", List.of()));
        map.register("minecraft", new VanillaCommand("me", List.of()));
        map.register("minecraft", new VanillaCommand("msg", List.of("tell", "w")));
        map.register("minecraft", new VanillaCommand("teammsg", List.of("tm")));
        // The restart saves through "minecraft:save-all flush" before it stops the server.
        VanillaCommand saveAll = new VanillaCommand("save-all", List.of());
        saveAll.setPermission("minecraft.command.save-all");
        map.register("minecraft", saveAll);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        String text = String.join(" ", args);
        switch (getName()) {
            case "say" -> broadcast("[" + sender.getName() + "] " + text);
            case "me" -> broadcast("* " + sender.getName() + " " + text);
            case "msg" -> {
                Player target = args.length < 2 ? null : Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    sender.sendMessage("No player was found");
                    return true;
                }
                String body = text.substring(args[0].length()).trim();
                target.sendMessage(sender.getName() + " whispers to you: " + body);
                sender.sendMessage("You whisper to " + target.getName() + ": " + body);
            }
            case "save-all" -> {
                if (!testPermission(sender)) {
                    return true;
                }
                sender.sendMessage("Saving the game (this may take a moment!)");
                // Vanilla also saves the worlds; this stub saves only online players' data.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.saveData();
                }
                sender.sendMessage("Saved the game");
            }
            // /teammsg always fails here, even for a player in a team, unlike vanilla.
            default -> sender.sendMessage("You are not in a team");
        }
        return true;
    }

    private static void broadcast(String line) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(line);
        }
        Bukkit.getConsoleSender().sendMessage(line);
    }
}
