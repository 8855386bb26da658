package codes.castled.allium.command.items;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Gives the sending player an item spec. Reuses the same
 * {@link GiveCommand#give} engine with the sender as the only target, so
 * privileged items still need {@code allium.give.privileged}, checked there.
 * Console senders get the console usage.
 */
public final class ItemSelfCommand implements SpecCommandHandler {
    private final GiveCommand giveCommand;

    public ItemSelfCommand(PluginStart plugin, GiveCommand giveCommand) {
        Objects.requireNonNull(plugin, "plugin");
        this.giveCommand = Objects.requireNonNull(giveCommand, "giveCommand");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ITEM;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Only a player can be the target of itself, so console senders are sent the console
        // usage.
        if (!(context.sender() instanceof Player player)) {
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        String[] args = context.args();
        // At least one word is needed; all words are passed on, so options such as --overflow
        // still reach the shared parser.
        if (args.length < 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // The whole spec (including trailing --options) goes to the shared engine,
        // granted to the calling player themselves.
        giveCommand.give(player, List.of(player), String.join(" ", args));
    }
}
