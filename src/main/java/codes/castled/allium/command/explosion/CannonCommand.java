/*
 * Backs two commands with one class: the beezooka and kittycannon factories differ only in the bee
 * flag. That flag picks the spawned entity, the command spec and the explosive tag. Only a player
 * with no extra arguments can fire; the entity spawns at eye height and is pushed along the look
 * direction. A task scheduled FLIGHT_MILLIS later removes it and creates an explosion where it
 * ended up, with zero power, no fire and no block breaking.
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

import org.bukkit.Location;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Beezooka and Kittycannon. Each fires one tagged bee or baby cat, which is
 * removed after its flight and replaced by a zero-yield explosion.
 */
public final class CannonCommand implements SpecCommandHandler {
    /**
     * The delay handed to the scheduler between launch and the explosion.
     */
    private static final long FLIGHT_MILLIS = 1_000L;

    private final PluginStart plugin;
    private final RegenerationService regeneration;
    /**
     * True for the bee variant, false for the cat variant; it is fixed at construction and read on
     * every call.
     */
    private final boolean bee;

    /**
     * Private so instances only come from the two named factories, which set the flag.
     */
    private CannonCommand(PluginStart plugin, RegenerationService regeneration, boolean bee) {
        this.plugin = plugin;
        this.regeneration = regeneration;
        this.bee = bee;
    }

    public static CannonCommand beezooka(PluginStart plugin, RegenerationService regeneration) {
        return new CannonCommand(plugin, regeneration, true);
    }

    public static CannonCommand kittycannon(PluginStart plugin, RegenerationService regeneration) {
        return new CannonCommand(plugin, regeneration, false);
    }

    @Override
    public CommandSpec spec() {
        return bee ? CoreCommandSpecs.BEEZOOKA : CoreCommandSpecs.KITTYCANNON;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        // Neither command takes arguments; any word gets the self usage text.
        if (context.args().length > 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Location eye = player.getEyeLocation();
        Entity projectile;
        if (bee) {
            projectile = player.getWorld().spawn(eye, Bee.class);
        } else {
            Cat cat = player.getWorld().spawn(eye, Cat.class);
            // The cat is made tamed and a baby before it is tagged and launched.
            cat.setTamed(true);
            cat.setBaby();
            projectile = cat;
        }
        regeneration.tag(projectile, bee ? ExplosionSettings.Explosive.BEEZOOKA : ExplosionSettings.Explosive.KITTYCANNON);
        // getDirection is a unit vector, so the launch velocity has length 2 along where the
        // player is looking.
        projectile.setVelocity(eye.getDirection().multiply(2.0d));
        plugin.getScheduler().runOnServerLater(() -> {
            // The position is read before removal so the explosion happens where the entity ended
            // its flight.
            Location at = projectile.getLocation();
            projectile.remove();
            // The world is checked for null before the explosion is created in it.
            if (at.getWorld() != null) {
                // The arguments are power 0, setFire false and breakBlocks false.
                at.getWorld().createExplosion(at, 0.0f, false, false);
            }
        }, FLIGHT_MILLIS);
        // The spec's canonical name is the audit action, so the two commands log separately; there
        // is no detail text.
        UtilitySupport.audit(plugin, player, spec().canonicalName(), "");
    }
}
