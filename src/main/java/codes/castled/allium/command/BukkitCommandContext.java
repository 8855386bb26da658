/*
 * Bundles one command call (plugin, spec, sender, label and raw args) so handlers can resolve a
 * target player and send messages keyed by the spec. The constructor rejects null for every part.
 * When resolving fails, the sender has already been messaged by the time null is returned, so
 * callers only need to stop.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class BukkitCommandContext {

    private final PluginStart plugin;
    private final CommandSpec spec;
    private final CommandSender sender;
    private final String label;
    private final String[] args;

    public BukkitCommandContext(
            PluginStart plugin,
            CommandSpec spec,
            CommandSender sender,
            String label,
            String[] args
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.sender = Objects.requireNonNull(sender, "sender");
        this.label = Objects.requireNonNull(label, "label");
        this.args = Objects.requireNonNull(args, "args");
    }

    public PluginStart plugin() {
        return plugin;
    }

    public CommandSpec spec() {
        return spec;
    }

    public CommandSender sender() {
        return sender;
    }

    public String label() {
        return label;
    }

    public String[] args() {
        return args;
    }

    /**
     * Returns the named player, or the sender when no target argument exists, or null after
     * telling the sender why.
     */
    @Nullable
    public Player resolveSelfOrTarget(int targetArgIndex) {
        // With targetArgIndex 0, args ["Alex"] has length 1 > 0 and looks up Alex, while empty
        // args skip to the sender fallback.
        if (args.length > targetArgIndex) {
            String othersPerm = spec.othersPermission();
            // A null or empty others-permission means any sender may target other players.
            if (othersPerm != null && !othersPerm.isEmpty() && !sender.hasPermission(othersPerm)) {
                plugin.getMessageManager().sendByKey(
                        sender,
                        spec.messageKeys().noPermissionKey(),
                        "{cmd}",
                        spec.canonicalName() + " for others");
                return null;
            }
            String targetName = args[targetArgIndex];
            Player target = plugin.getServer().getPlayer(targetName);
            // An unknown player and a player the sender cannot see get the same not-found message,
            // so hidden players are not told apart.
            if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                plugin.getMessageManager().sendByKey(
                        sender,
                        spec.messageKeys().playerNotFoundKey(),
                        "{player}",
                        targetName);
                return null;
            }
            return target;
        }

        if (sender instanceof Player player) {
            return player;
        }

        // Only a non-player sender with no target argument reaches here and gets the console
        // usage.
        sendInvalidArgs(spec.consoleUsage());
        return null;
    }

    public void sendInvalidArgs(String usage) {
        CommandUsageCard.sendInvalid(plugin, sender, spec, label, usage);
    }

    public void sendOutcome(CommandSender recipient, String outcomeName, String... replacements) {
        String key = spec.messageKeys().outcomeKey(outcomeName);
        // An outcome name with no mapped key sends nothing.
        if (key != null) {
            plugin.getMessageManager().sendByKey(recipient, key, replacements);
        }
    }
}
