/*
 * Removes entities from loaded chunks that match one or more comma-separated groups or entity type
 * names. It works either across a whole world or within a block radius around the calling player.
 * Arguments are checked and turned into predicates first, then the target world and permission are
 * checked, and only then are chunks scanned. Players, NPC-tagged entities, tamed pets and named
 * entities are protected unless listed, and the protection service can veto each removal. The
 * sender gets a count and an audit entry is written.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.WaterMob;
import org.bukkit.generator.WorldInfo;

public final class RemoveCommand implements SpecCommandHandler {
    /**
     * Group keywords offered in tab completion alongside entity type keys; filter() must accept
     * each of these.
     */
    private static final List<String> GROUPS = List.of(
        "all", "tamed", "named", "drops", "arrows", "boats", "minecarts", "xp", "paintings",
        "itemframes", "endercrystals", "monsters", "animals", "ambient", "mobs");
    private static final String USAGE = "/remove <type> [radius] [world]";
    public static final CommandSpec SPEC = new CommandSpec(
            "remove", "allium", "essentials", List.of("butcher", "killall", "mobkill"),
            "Remove matching entities from loaded chunks", USAGE, "/remove <type> <world>", "allium.remove",
            null, List.of(
                    CommandArgSpec.required("type", null, SuggestionSpec.none()),
                    CommandArgSpec.optional("radiusOrWorld", null, SuggestionSpec.none()),
                    CommandArgSpec.optional("world", null, SuggestionSpec.none())),
            List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;

    public RemoveCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        Player player = sender instanceof Player value ? value : null;
        // A console sender has no position or world of its own, so it must give at least a type
        // and a world. Players may give only a type. No more than three arguments are accepted.
        if (args.length < (player == null ? 2 : 1) || args.length > 3) {
            context.sendInvalidArgs(SPEC.selfUsage());
            return;
        }
        // The -1 limit keeps empty segments, so "monsters," also yields an empty entry, and that
        // entry must pass filter() like any other.
        List<String> groups = List.of(args[0].toLowerCase(Locale.ROOT).split(",", -1));
        List<Predicate<Entity>> predicates = new ArrayList<>();
        for (String group : groups) {
            Predicate<Entity> predicate = filter(group);
            // One unknown group rejects the whole command, so no entity is removed on a partly
            // valid list.
            if (predicate == null) {
                context.sendInvalidArgs(SPEC.selfUsage());
                return;
            }
            predicates.add(predicate);
        }
        int radius = 0;
        String worldName = null;
        // A numeric second argument is a radius and the optional third argument is a world.
        // Anything else as the second argument is a world, and then no third argument is allowed.
        if (args.length >= 2) {
            if (args[1].matches("[+-]?[0-9]+")) {
                try {
                    radius = Integer.parseInt(args[1]);
                } catch (NumberFormatException tooLarge) {
                    // Digits too long for an int become -1 so the range check below rejects them,
                    // for example "99999999999".
                    radius = -1;
                }
                // A radius must be 1 to 512, and it needs a player as its centre, so a console
                // giving a radius is told the number is invalid.
                if (radius <= 0 || radius > 512 || player == null) {
                    UtilitySupport.send(plugin, sender, Messages.NUMBER_INVALID, "{input}", args[1]);
                    return;
                }
                if (args.length == 3) worldName = args[2];
            } else {
                if (args.length != 2) {
                    context.sendInvalidArgs(SPEC.selfUsage());
                    return;
                }
                worldName = args[1];
            }
        }
        World world = worldName == null ? player.getWorld() : plugin.getServer().getWorld(worldName);
        // A radius is measured from the player, so it only applies in the player's current world;
        // naming another world with a radius is reported like an unknown world.
        if (world == null || (radius > 0 && !world.equals(player.getWorld()))) {
            UtilitySupport.send(plugin, sender, Messages.WORLD_NOT_FOUND, "{world}", worldName);
            return;
        }
        // Without a radius the sweep covers every loaded chunk in the world, which needs its own
        // permission node.
        if (radius == 0 && !sender.hasPermission("allium.remove.world")) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "remove across a world");
            return;
        }
        Location center = radius > 0 ? player.getLocation() : null;
        int removed = 0;
        ProtectionService protection = plugin.getProtectionService();
        for (Chunk chunk : world.getLoadedChunks()) {
            // Cheap chunk prefilter before per-entity distance checks. For radius 40, 40>>4 = 2,
            // plus 1 gives 3, so a player at block x=100 (chunk 6) scans chunks 3 to 9 on x. The
            // margin of one chunk covers a radius that does not fill whole chunks.
            if (center != null && (Math.abs(chunk.getX() - (center.getBlockX() >> 4)) > (radius >> 4) + 1
                    || Math.abs(chunk.getZ() - (center.getBlockZ() >> 4)) > (radius >> 4) + 1)) continue;
            for (Entity entity : chunk.getEntities()) {
                // Humans and NPC-tagged entities are never removed. Tamed and named entities are
                // spared unless "tamed" or "named" appears in the list, even when "all" is used.
                // The protection check runs last and only for player senders, so console removals
                // skip it.
                if (entity instanceof HumanEntity || entity.hasMetadata("NPC") || (center != null
                        && center.distanceSquared(entity.getLocation()) > (double) radius * radius)
                        || (entity instanceof Tameable tame && tame.isTamed() && !groups.contains("tamed"))
                        || (entity.getCustomName() != null && !groups.contains("named"))
                        || predicates.stream().noneMatch(value -> value.test(entity))
                        || (player != null && protection != null && !protection
                        .checkEntityInteraction(player, entity, "remove", null).allowed())) continue;
                entity.remove();
                removed++;
            }
        }
        UtilitySupport.send(plugin, sender, Messages.REMOVE_COUNT, "{count}", Integer.toString(removed));
        UtilitySupport.audit(plugin, sender, "remove", "world=" + world.getName() + " groups=" + args[0]
                + " radius=" + radius + " removed=" + removed);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            // Completion works on the part after the last comma. For "monsters,zo", comma is 9, so
            // names starting with "zo" are suggested with "monsters," put back in front. With no
            // comma, comma is 0 and the whole input is matched.
            int comma = input.lastIndexOf(',') + 1;
            TreeSet<String> values = new TreeSet<>(GROUPS);
            for (EntityType type : EntityType.values()) {
                // Player is left out because players are never removed, and UNKNOWN has no usable
                // key.
                if (type != EntityType.UNKNOWN && type != EntityType.PLAYER) {
                    values.add(type.getKey().getKey());
                }
            }
            return values.stream().filter(value -> value.startsWith(input.substring(comma))).limit(64)
                    .map(value -> args[0].substring(0, comma) + value).toList();
        }
        // Worlds are offered for the second argument, or for the third when the second is a
        // numeric radius.
        if (args.length == 2 || (args.length == 3 && args[1].matches("[0-9]+"))) {
            String input = args[args.length - 1].toLowerCase(Locale.ROOT);
            return plugin.getServer().getWorlds().stream().map(WorldInfo::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input)).sorted().toList();
        }
        return List.of();
    }

    private static Predicate<Entity> filter(String value) {
        return switch (value) {
            case "all", "*" -> entity -> true;
            case "tamed" -> entity -> entity instanceof Tameable tame && tame.isTamed();
            case "named" -> entity -> entity.getCustomName() != null;
            case "drops" -> Item.class::isInstance;
            case "arrows" -> AbstractArrow.class::isInstance;
            case "boats" -> Boat.class::isInstance;
            case "minecarts" -> Minecart.class::isInstance;
            case "xp" -> ExperienceOrb.class::isInstance;
            case "paintings" -> Painting.class::isInstance;
            case "itemframes" -> ItemFrame.class::isInstance;
            case "endercrystals" -> EnderCrystal.class::isInstance;
            // Slimes and ghasts are added because the Monster check alone does not cover them.
            case "monsters" -> entity -> entity instanceof Monster || entity instanceof Slime || entity instanceof Ghast;
            case "animals" -> entity -> entity instanceof Animals || entity instanceof WaterMob;
            case "ambient" -> Ambient.class::isInstance;
            case "mobs" -> LivingEntity.class::isInstance;
            default -> {
                // Any other word is looked up as a single entity type through MobSpawner. A miss
                // returns null, which execute() treats as invalid usage.
                EntityType exact = MobSpawner.lookup(value).map(MobSpawner.MobEntry::type).orElse(null);
                yield exact == null ? null : entity -> entity.getType() == exact;
            }
        };
    }
}
