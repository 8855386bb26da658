/*
 * Spawns one or more mobs from a spec such as "zombie" or "sheep:red,zombie", with an optional
 * count and target player. execute parses the spec through MobSpawner and checks every mob against
 * canSpawnMob. It then reads the amount and picks the spawn point: the target player's location,
 * or the block face the sender looks at. The count is capped by configuredLimit before each stack
 * is spawned with MobSpawner.spawnStack. complete applies the same permission checks, so tab
 * suggestions only offer mobs and players the sender could actually use.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/** Owns {@code spawnmob} ({@code /spawnmob [mob|mob:data,mob2,...] [amount] [player]}). */
public final class SpawnMobCommand implements SpecCommandHandler {

    /**
     * Permission nodes: the base node gates completion and prefixes per-mob nodes; ".*" and
     * "allium.admin" allow every mob; stack allows several comma parts; others allows a third
     * argument naming another player.
     */
    public static final String PERM_BASE = "allium.spawnmob";
    public static final String PERM_ALL = "allium.spawnmob.*";
    public static final String PERM_STACK = "allium.spawnmob.stack";
    public static final String PERM_OTHERS = "allium.spawnmob.others";

    private final PluginStart plugin;

    public SpawnMobCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPAWNMOB;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        String[] args = ctx.args();
        // With no arguments, lists only the mobs this sender may spawn, or "none" when that list
        // is empty.
        if (args.length == 0) {
            String mobs = MobSpawner.allMobs().stream()
                    .filter(entry -> canSpawnMob(sender, entry))
                    .map(MobSpawner.MobEntry::canonicalName)
                    .collect(Collectors.joining(", "));
            plugin.getMessageManager().send(sender, Messages.SPAWNMOB_LIST, "{mobs}", mobs.isEmpty() ? "none" : mobs);
            return;
        }
        if (args.length > 3) {
            ctx.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // A console has no position of its own, so it must give all three arguments, including the
        // target player.
        if (!(sender instanceof Player) && args.length < 3) {
            ctx.sendInvalidArgs(spec().consoleUsage());
            return;
        }

        List<MobSpawner.ParsedPart> parts = MobSpawner.parseSpec(args[0]);
        if (parts.isEmpty()) {
            ctx.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // More than one comma part means several mobs in one stack, which needs the stack
        // permission.
        if (parts.size() > 1 && !sender.hasPermission(PERM_STACK)) {
            plugin.getMessageManager().send(sender, Messages.SPAWNMOB_NO_STACK);
            return;
        }
        // entries and rawData are parallel lists: index i of each describes the same part, and
        // spawnStack receives both.
        List<MobSpawner.MobEntry> entries = new ArrayList<>(parts.size());
        List<String> rawData = new ArrayList<>(parts.size());
        for (MobSpawner.ParsedPart part : parts) {
            // Validation stops at the first unknown or forbidden mob, so nothing is spawned if any
            // part fails.
            Optional<MobSpawner.MobEntry> lookup = MobSpawner.lookup(part.mobToken());
            if (lookup.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_INVALID_MOB, "{mob}", part.mobToken());
                return;
            }
            MobSpawner.MobEntry entry = lookup.get();
            if (!canSpawnMob(sender, entry)) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_NO_PERM_MOB, "{mob}", entry.canonicalName());
                return;
            }
            entries.add(entry);
            rawData.add(part.rawData());
            // Only an exactly empty data string triggers the hint list. The hint is informational,
            // and spawning still goes ahead.
            if ("".equals(part.rawData())) {
                List<String> available = MobSpawner.dataHints(entry.type());
                if (!available.isEmpty()) {
                    plugin.getMessageManager().send(sender, Messages.SPAWNMOB_DATA_LIST, "{mob}", entry.canonicalName(),
                            "{data}", String.join(", ", available));
                }
            }
        }
        int amount = 1;
        if (args.length >= 2) {
            // Non-numeric or out-of-int-range text fails parseInt. Zero and negative counts are
            // rejected below.
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException malformed) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_INVALID_AMOUNT);
                return;
            }
            if (amount < 1) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_INVALID_AMOUNT);
                return;
            }
        }

        Player target;
        Location location;
        if (args.length == 3) {
            // A console may target others without the others permission; only player senders are
            // checked.
            if (sender instanceof Player && !sender.hasPermission(PERM_OTHERS)) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "spawnmob for others");
                return;
            }
            target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[2]);
            if (target == null) {
                return;
            }
            location = target.getLocation().clone();
        } else {
            // This cast cannot fail here, because a non-player with fewer than three arguments was
            // rejected earlier.
            target = (Player) sender;
            location = targetBlockLocation(target);
        }

        // Parts beyond the limit are dropped from both parallel lists together, keeping them
        // aligned.
        int serverLimit = configuredLimit();
        if (entries.size() > serverLimit) {
            entries = new ArrayList<>(entries.subList(0, serverLimit));
            rawData = new ArrayList<>(rawData.subList(0, serverLimit));
        }
        // Stacks allowed = limit divided by stack size, at least 1. For example, limit 10 with 3
        // parts gives 3 stacks, so an amount of 5 becomes 3, which is 9 entities. The limit
        // message reports the server limit, not this per-stack value.
        int effectiveLimit = Math.max(1, serverLimit / entries.size());
        if (amount > effectiveLimit) {
            amount = effectiveLimit;
            plugin.getMessageManager().send(sender, Messages.SPAWNMOB_LIMIT, "{limit}", Integer.toString(serverLimit));
        }
        int spawnedStacks = 0;
        for (int i = 0; i < amount; i++) {
            // The first failed stack ends the command: stacks already spawned remain, and no
            // spawned-count message is sent.
            Entity root = MobSpawner.spawnStack(location, entries, rawData, target);
            if (root == null) {
                plugin.getMessageManager().send(sender, Messages.SPAWNMOB_UNABLE);
                return;
            }
            spawnedStacks++;
        }
        // Counts every part of each spawned stack, without checking what each stack actually
        // produced.
        int totalEntities = spawnedStacks * entries.size();
        String label = entries.size() == 1 ? entries.get(0).canonicalName()
                : entries.stream().map(MobSpawner.MobEntry::canonicalName).collect(Collectors.joining(","));
        plugin.getMessageManager().send(sender, Messages.SPAWNMOB_SPAWNED,
                "{count}", Integer.toString(totalEntities), "{mob}", label);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_BASE)) {
            return List.of();
        }
        if (args.length == 1) {
            // Comma-separated stacks: complete only the part after the last comma so the prefix
            // (the mobs already chosen) is preserved.
            String raw = args[0];
            // Only the text after the last comma is completed. For example, "zombie,Ske" gives
            // prefixPart "zombie," (case kept) and current "ske".
            int lastComma = raw.lastIndexOf(',');
            String prefixPart = lastComma >= 0 ? raw.substring(0, lastComma + 1) : "";
            String current = (lastComma >= 0 ? raw.substring(lastComma + 1) : raw).toLowerCase(Locale.ROOT);
            // Typing a comma implies stacking, so no suggestions are offered without the stack
            // permission.
            if (lastComma >= 0 && !sender.hasPermission(PERM_STACK)) {
                return List.of();
            }
            // Mob:data completion; suggest the mob's data hints, skipping placeholder hints that start with '<'.
            int colon = current.indexOf(':');
            // For "sheep:re", mobName is "sheep" and dataPrefix is "re". A hint "red" becomes the
            // suggestion "sheep:red", with any earlier comma parts kept in front.
            if (colon >= 0) {
                String mobName = current.substring(0, colon);
                String dataPrefix = current.substring(colon + 1);
                Optional<MobSpawner.MobEntry> entry = MobSpawner.lookup(mobName);
                if (entry.isEmpty() || !canSpawnMob(sender, entry.get())) {
                    return List.of();
                }
                return MobSpawner.dataHints(entry.get().type()).stream()
                        .filter(hint -> !hint.startsWith("<") && hint.startsWith(dataPrefix))
                        .map(hint -> prefixPart + mobName + ":" + hint)
                        .limit(50).toList();
            }
            return MobSpawner.allMobs().stream()
                    .filter(entry -> canSpawnMob(sender, entry))
                    .map(MobSpawner.MobEntry::canonicalName)
                    .filter(name -> name.startsWith(current)).map(name -> prefixPart + name)
                    .limit(50).toList();
        }
        if (args.length == 2) {
            String prefix = args[1];
            // Fixed amount suggestions, filtered by what is already typed.
            return List.of("1", "2", "5", "10").stream().filter(n -> n.startsWith(prefix)).toList();
        }
        // Player names are offered to the console, or to players holding the others permission.
        // The list contains only players the sender can see, matched case-insensitively, sorted,
        // and capped at 50.
        if (args.length == 3 && (!(sender instanceof Player) || sender.hasPermission(PERM_OTHERS))) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(player -> PlayerNameVisibility.canSee(sender, player))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted().limit(50).toList();
        }
        return List.of();
    }

    public boolean canSpawnMob(CommandSender sender, MobSpawner.MobEntry entry) {
        // Operators, the wildcard node, and "allium.admin" allow every mob. Otherwise the per-mob
        // node may use the canonical name or the lowercased type name, e.g.
        // "allium.spawnmob.zombie".
        if (sender.isOp() || sender.hasPermission(PERM_ALL) || sender.hasPermission("allium.admin")) {
            return true;
        }
        return sender.hasPermission(PERM_BASE + "." + entry.canonicalName())
                || sender.hasPermission(PERM_BASE + "." + entry.type().name().toLowerCase(Locale.ROOT));
    }

    public int configuredLimit() {
        // Defaults to 10 when unset or when there is no config. The value is clamped to 1..256, so
        // 0 becomes 1 and 1000 becomes 256.
        int configured = plugin.getConfig() != null ? plugin.getConfig().getInt("spawnmob.limit", 10) : 10;
        return Math.max(1, Math.min(256, configured));
    }

    /** Spawns next to the block face the sender is looking at, or at the sender when no block is in range. */
    private static Location targetBlockLocation(Player player) {
        RayTraceResult hit = player.rayTraceBlocks(128, FluidCollisionMode.NEVER);
        if (hit != null && hit.getHitBlock() != null) {
            // A missing face falls back to UP, so the spot is above the hit block.
            BlockFace face = hit.getHitBlockFace() != null ? hit.getHitBlockFace() : BlockFace.UP;
            Block dest = hit.getHitBlock().getRelative(face);
            // The spot is the centre of the adjacent block at floor level. It takes the player's
            // heading with pitch levelled to zero.
            Location loc = dest.getLocation().add(0.5, 0.0, 0.5);
            loc.setYaw(player.getLocation().getYaw());
            loc.setPitch(0);
            return loc;
        }
        return player.getLocation().clone();
    }
}
