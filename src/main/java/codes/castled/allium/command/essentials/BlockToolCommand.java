/*
 * Runs two player-only commands on the block the player is looking at, up to six blocks away: one
 * breaks it, the other changes which mob a creature spawner produces and can also set its delay.
 * The handler tells them apart by comparing its spec with the BREAK and SPAWNER constants by
 * reference, so it must be built with one of those exact instances. Each run checks the sender,
 * the argument count, the target and the protection service before it changes anything. Mob names
 * are the key part of an EntityType key, and parsing, tab completion, permission nodes and
 * messages all use that form.
 */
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

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class BlockToolCommand implements SpecCommandHandler {
    /**
     * Takes no arguments, so the empty suffix gives the usage "/break" and the permission
     * "allium.break".
     */
    public static final CommandSpec BREAK = spec("break", List.of(),
            "Break the block you are looking at", "", List.of());
    /**
     * Gives the usage "/spawner <mob> [delay]". Neither argument declares suggestions, because
     * complete supplies the mob names.
     */
    public static final CommandSpec SPAWNER = spec("spawner", List.of("changems", "mobspawner"),
            "Change the mob spawned by the spawner you are looking at", " <mob> [delay]", List.of(
            CommandArgSpec.required("mob", null, SuggestionSpec.none()),
            CommandArgSpec.optional("delay", null, SuggestionSpec.none())));

    private final PluginStart plugin;
    /**
     * execute and complete compare this with == against BREAK and SPAWNER. In execute, any spec
     * other than BREAK takes the spawner path.
     */
    private final CommandSpec spec;

    /**
     * Uses "/" + name + arguments for both usage fields and "allium." + name as the permission, so
     * "spawner" yields "allium.spawner". The outcome message map is empty.
     */
    private static CommandSpec spec(String name,
                                    List<String> aliases,
                                    String description,
                                    String arguments,
                                    List<CommandArgSpec> args) {
        String usage = "/" + name + arguments;
        return new CommandSpec(name, "allium", "essentials", aliases, description,
                usage, usage, "allium." + name, null, args, List.of(),
                CommandMessageKeys.ofOutcomes(Map.of()));
    }

    public BlockToolCommand(PluginStart plugin, CommandSpec spec) {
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
        String[] args = context.args();
        // BREAK needs exactly zero arguments, while the spawner command accepts one (mob) or two
        // (mob and delay).
        if (spec == BREAK ? args.length != 0 : args.length < 1 || args.length > 2) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        // Returns null when no block lies within six blocks, so the null check and the air check
        // both lead to the no-target message.
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_NO_TARGET);
            return;
        }
        ProtectionService protection = plugin.getProtectionService();
        // The check only runs when a protection service is present. Both commands run a
        // block-break check labelled with the command's canonical name, including the spawner
        // edit.
        if (protection != null && !protection.checkBlockBreak(player, target.getLocation(),
                spec.canonicalName(), null).allowed()) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        if (spec == BREAK) {
            // A false result means the break did not happen, and the player gets the same denial
            // message as a protection refusal.
            if (!player.breakBlock(target)) {
                UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            }
            return;
        }
        // getState returns a snapshot, so the changes below only reach the world when update is
        // called.
        if (!(target.getState() instanceof CreatureSpawner spawner)) {
            UtilitySupport.send(plugin, player, Messages.SPAWNER_NO_TARGET);
            return;
        }
        // The mob is parsed before the permission check, so an unknown name gets a usage error
        // rather than a permission message.
        EntityType mob = parseMob(args[0]);
        if (mob == null) {
            context.sendInvalidArgs(spec.selfUsage());
            return;
        }
        if (!canSetMob(player, mob)) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "spawner " + args[0]);
            return;
        }
        if (args.length == 2) {
            int delay;
            try {
                delay = Integer.parseInt(args[1]);
                // Throws on negative input so it lands in the same handler as non-numeric or
                // out-of-int-range text. For example, "-5" and "abc" both get NUMBER_INVALID.
                if (delay < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException notNumeric) {
                UtilitySupport.send(plugin, player, Messages.NUMBER_INVALID, "{input}", args[1]);
                return;
            }
            spawner.setDelay(delay);
        }
        spawner.setSpawnedType(mob);
        // Without force, the update fails if the block no longer matches the snapshot. Physics is
        // not applied. A false result is reported as a denial.
        if (!spawner.update(false, false)) {
            UtilitySupport.send(plugin, player, Messages.BLOCK_TOOL_DENIED);
            return;
        }
        UtilitySupport.send(plugin, player, Messages.SPAWNER_SET, "{mob}", mobName(mob));
    }

    /**
     * Suggests only for the spawner's first argument. It lists spawnable mobs the sender may set
     * whose key starts with the lowercased input, in sorted order. For example, "Zo" becomes "zo",
     * which matches keys such as "zombie".
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (spec != SPAWNER || args.length != 1) {
            return List.of();
        }
        String typed = args[0].toLowerCase(Locale.ROOT);
        return Arrays.stream(EntityType.values())
                .filter(BlockToolCommand::spawnableMob)
                .filter(type -> canSetMob(sender, type))
                .map(BlockToolCommand::mobName)
                .filter(name -> name.startsWith(typed))
                .sorted()
                .toList();
    }

    /**
     * Matching ignores case and accepts an optional "minecraft:" prefix, so "Minecraft:Zombie" and
     * "zombie" both give the key "zombie". The loop scans every spawnable living type and returns
     * null when none matches.
     */
    private static EntityType parseMob(String raw) {
        String normalized = raw.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        String key = normalized;
        return Arrays.stream(EntityType.values())
                .filter(BlockToolCommand::spawnableMob)
                .filter(type -> mobName(type).equals(key))
                .findFirst()
                .orElse(null);
    }

    /**
     * A type must be living and spawnable, and the armor stand is left out by name.
     */
    private static boolean spawnableMob(EntityType type) {
        return type.isAlive()
                && type.isSpawnable()
                && type != EntityType.ARMOR_STAND;
    }

    /**
     * Drops the namespace, so "minecraft:zombie" becomes "zombie".
     */
    private static String mobName(EntityType type) {
        return type.getKey().getKey();
    }

    /**
     * If the specific node "allium.spawner.<mob>" is set, its value decides, even when it is false
     * and the wildcard is granted. Only when that node is unset does "allium.spawner.*" apply.
     */
    private static boolean canSetMob(CommandSender sender, EntityType type) {
        String node = "allium.spawner." + mobName(type);
        return sender.isPermissionSet(node) ? sender.hasPermission(node)
                : sender.hasPermission("allium.spawner.*");
    }
}
