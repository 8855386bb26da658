package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/**
 * The same class serves both specs; which default tree type is used depends on which spec instance
 * it was built with.
 */
public final class TreeCommand implements SpecCommandHandler {
    public static final CommandSpec TREE = spec("tree", List.of(), TreeType.TREE);
    public static final CommandSpec BIG_TREE = spec("bigtree", List.of("largetree"), TreeType.BIG_TREE);

    private final PluginStart plugin;
    private final CommandSpec spec;

    /**
     * Builds the spec for one tree command. It requires permission "allium." plus the name and
     * offers every TreeType name, lower-cased and sorted, as suggestions for the optional type.
     * The default type only shapes the description, for example BIG_TREE gives "Grow a big tree".
     */
    private static CommandSpec spec(String name, List<String> aliases, TreeType defaultType) {
        String usage = "/" + name + " [type]";
        List<String> types = Arrays.stream(TreeType.values())
                .map(type -> type.name().toLowerCase(Locale.ROOT))
                .sorted()
                .toList();
        return new CommandSpec(
                name,
                "allium",
                "essentials",
                aliases,
                "Grow a " + defaultType.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                usage,
                usage,
                "allium." + name,
                null,
                List.of(CommandArgSpec.optional("type", null, SuggestionSpec.literals(types, null))),
                List.of(),
                CommandMessageKeys.ofOutcomes(Map.of()));
    }

    public TreeCommand(PluginStart plugin, CommandSpec spec) {
        this.plugin = plugin;
        this.spec = spec;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        TreeType type = type(context.args());
        if (type == null) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        // Targets only a block within 6 blocks of the player; nothing in range gives null.
        Block target = player.getTargetBlockExact(6);
        if (target == null) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_NO_TARGET);
            return;
        }
        // The tree grows from the space directly above the targeted block.
        Location location = target.getRelative(BlockFace.UP).getLocation();
        World world = player.getWorld();
        List<BlockState> states = new ArrayList<>();
        // Collect the tree's block changes without placing them, so protection can be checked first.
        boolean grown = world.generateTree(location, ThreadLocalRandom.current(), type, block -> {
            states.add(block);
            return false;
        });
        // A refused generation and a run that collected no blocks are both reported as failure,
        // and nothing is placed.
        if (!grown || states.isEmpty()) {
            UtilitySupport.send(plugin, player, Messages.TREE_FAILED);
            return;
        }
        ProtectionService protection = plugin.getProtectionService();
        // One denied block cancels the whole tree, so no tree is ever placed partly. When there is
        // no protection service, the check is skipped.
        if (protection != null && states.stream()
                .anyMatch(state -> !protection.checkBlockBreak(player, state.getLocation(), "tree", null).allowed())) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        for (BlockState state : states) {
            // update(true, false) forces each collected state into the world without applying
            // physics.
            state.update(true, false);
        }
        UtilitySupport.send(plugin, player, Messages.TREE_GROWN);
    }

    private TreeType type(String[] args) {
        if (args.length == 0) {
            // Compares by identity: only the exact BIG_TREE instance defaults to a big tree. Every
            // other spec, including TREE, defaults to TREE.
            return spec == BIG_TREE ? TreeType.BIG_TREE : TreeType.TREE;
        }
        if (args.length != 1) {
            return null;
        }
        // Upper-cases the input and turns hyphens into underscores, so "big-tree" or "big_tree"
        // becomes BIG_TREE. Unknown names make valueOf throw, which yields null and the usage
        // reply.
        String key = args[0].toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return TreeType.valueOf(key);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
