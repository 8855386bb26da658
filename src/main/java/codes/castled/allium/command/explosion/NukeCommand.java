/*
 * Collects targets, either every online player or each argument resolved through a
 * visibility-aware lookup, and stops at the first name that fails to resolve, before any TNT is
 * spawned. drop then spawns a grid of primed TNT above each target and tags it for regeneration.
 * Each target is warned, the sender gets a summary unless they only hit themselves, and an audit
 * entry is written. complete offers visible online names not yet typed.
 */
package codes.castled.allium.command.explosion;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.explosion.ExplosionSettings;
import codes.castled.allium.explosion.RegenerationService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;

/**
 * {@code /nuke [player...]} — spawns a grid of primed TNT high above each
 * named player, or above every online player when no name is given.
 */
public final class NukeCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public NukeCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override public CommandSpec spec() { return CoreCommandSpecs.NUKE; }

    @Override
    public void execute(BukkitCommandContext context) {
        var sender = context.sender();
        // The linked set keeps argument order and removes repeated names for the same player.
        Set<Player> targets = new LinkedHashSet<>();
        if (context.args().length == 0) {
            targets.addAll(plugin.getServer().getOnlinePlayers());
        } else {
            for (String raw : context.args()) {
                var target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, raw);
                if (target == null) return;
                targets.add(target);
            }
        }
        List<String> names = new ArrayList<>();
        for (Player target : targets) {
            drop(target);
            UtilitySupport.send(plugin, target, Messages.NUKE_INCOMING);
            names.add(target.getName());
        }
        // No summary when the sender was the only target, since they already got the warning, or
        // when nobody was online.
        if (!(targets.size() == 1 && targets.contains(sender)) && !names.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.NUKE_SENT, "{players}", String.join(", ", names));
        }
        UtilitySupport.audit(plugin, sender, "nuke", "targets=" + String.join(",", names));
    }

    private void drop(Player target) {
        Location at = target.getLocation();
        World world = at.getWorld();
        if (world == null) return;
        // Spawns 64 blocks above the highest block in the target's column, whatever the target's
        // own height.
        int y = world.getHighestBlockYAt(at) + 64;
        // Offsets -10, -5, 0, 5 and 10 on both axes give 25 TNT over a 20-block square; the +0.5
        // centres each one on its block.
        for (int x = -10; x <= 10; x += 5) {
            for (int z = -10; z <= 10; z += 5) {
                TNTPrimed tnt = world.spawn(
                        new Location(world, at.getBlockX() + x + 0.5, y, at.getBlockZ() + z + 0.5),
                        TNTPrimed.class);
                regeneration.tag(tnt, ExplosionSettings.Explosive.NUKE);
            }
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        Set<String> already = new HashSet<>();
        // Names typed in earlier arguments are collected lower-cased so they are not suggested
        // again.
        for (int i = 0; i < args.length - 1; i++) already.add(args[i].toLowerCase(Locale.ROOT));
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!PlayerNameVisibility.canSeeTarget(sender, player)) continue;
            String name = player.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith(prefix) && !already.contains(lower)) names.add(name);
        }
        return names;
    }
}
