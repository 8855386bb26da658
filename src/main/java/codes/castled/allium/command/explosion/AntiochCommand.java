/*
 * Only players may use the command. It ray-traces from the player up to MAX_RANGE blocks, ignoring
 * fluids, to find the spot next to the face that was hit. If the settings ask for it, it
 * broadcasts an announcement, then spawns primed TNT there. That TNT is tagged through the
 * regeneration service as the ANTIOCH explosive and credited to the player, and an audit entry
 * records the block coordinates.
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

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.Nullable;

/**
 * Spawns a tagged primed TNT next to the block the player is looking at.
 */
public final class AntiochCommand implements SpecCommandHandler {
    /**
     * The ray-trace distance in blocks; nothing beyond it counts as a target.
     */
    static final double MAX_RANGE = 128.0d;

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public AntiochCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ANTIOCH;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        if (!(ctx.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, ctx.sender(), Messages.PLAYER_ONLY);
            return;
        }
        Location at = target(player);
        if (at == null) {
            UtilitySupport.send(plugin, player, Messages.EXPLOSIVE_NO_TARGET);
            return;
        }
        // The announcement goes out before the TNT is spawned.
        if (regeneration.settings().antiochAnnounce()) {
            plugin.getMessageManager().broadcast(Messages.ANTIOCH_BROADCAST, "{player}", player.getName());
        }
        TNTPrimed tnt = player.getWorld().spawn(at, TNTPrimed.class);
        // Tagging right after spawning lets the regeneration service tell this TNT apart from
        // ordinary TNT when it explodes.
        regeneration.tag(tnt, ExplosionSettings.Explosive.ANTIOCH);
        tnt.setSource(player);
        UtilitySupport.audit(plugin, player, "antioch", "location="
                + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ());
    }

    /** The centre of the block adjacent to the targeted face, or null when no block is hit within range. */
    @Nullable
    static Location target(Player player) {
        RayTraceResult hit = player.rayTraceBlocks(MAX_RANGE, FluidCollisionMode.NEVER);
        if (hit == null || hit.getHitBlock() == null) {
            return null;
        }
        // A hit without a reported face falls back to UP, so the TNT goes just above the block.
        BlockFace face = hit.getHitBlockFace() == null ? BlockFace.UP : hit.getHitBlockFace();
        // Example: a hit on block (10, 64, -3) on its NORTH face (modZ -1) gives centre (10.5,
        // 64.5, -2.5), which the offset moves to (10.5, 64.5, -3.5).
        Location at = hit.getHitBlock().getLocation().add(0.5d, 0.5d, 0.5d);
        return at.add(face.getModX(), face.getModY(), face.getModZ());
    }
}
