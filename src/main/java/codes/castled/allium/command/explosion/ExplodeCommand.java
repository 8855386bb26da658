/*
 * Turns up to two words into a Request, checks the power against the configured range and resolves
 * the target. Hitting another player needs PERMISSION_OTHERS. launch drops a tagged fireball
 * straight down onto the target, and effects adds particles, sounds, lightning visuals, titles and
 * broadcasts in cumulative tiers at powers 16, 31, 51, 76 and 101, some of them scheduled over
 * time. complete offers power values and visible player names for tab completion.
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
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.tool.BukkitParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /explode} command: drops a tagged fireball onto a player, with
 * effects that grow in stages with the power.
 */
public final class ExplodeCommand implements SpecCommandHandler {
    /**
     * Needed only when the resolved target is not the sender; it also decides whether names are
     * offered in tab completion.
     */
    public static final String PERMISSION_OTHERS = "allium.explode.others";

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public ExplodeCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.EXPLODE;
    }

    /**
     * Holds the raw words: a null target means the sender, and a null power means the configured
     * default.
     */
    record Request(@Nullable String target, @Nullable String power) {
    }

    @Nullable
    static Request parse(String[] raw, boolean player) {
        if (raw.length > 2) {
            return null;
        }
        if (raw.length == 0) {
            return player ? new Request(null, null) : null;
        }
        if (raw.length == 1) {
            // A lone word of digits, with an optional leading minus, is a power, so a player whose
            // name is all digits can only be targeted by also giving a power.
            boolean numeric = raw[0].matches("-?[0-9]+");
            if (numeric) {
                return player ? new Request(null, raw[0]) : null;
            }
            return new Request(raw[0], null);
        }
        return new Request(raw[0], raw[1]);
    }

    @Nullable
    static Integer power(@Nullable String raw, ExplosionSettings settings) {
        if (raw == null) {
            return settings.explodeDefaultPower();
        }
        try {
            int power = Integer.parseInt(raw);
            return power < settings.explodeMinPower() || power > settings.explodeMaxPower()
                    ? null : power;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        Request request = parse(context.args(), sender instanceof Player);
        if (request == null) {
            context.sendInvalidArgs(sender instanceof Player
                    ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        ExplosionSettings settings = regeneration.settings();
        Integer power = power(request.power(), settings);
        if (power == null) {
            UtilitySupport.send(plugin, sender, Messages.EXPLODE_INVALID_POWER,
                    "{min}", Integer.toString(settings.explodeMinPower()),
                    "{max}", Integer.toString(settings.explodeMaxPower()));
            return;
        }
        Player target;
        if (request.target() == null) {
            // parse(...) only allows a missing target for players.
            target = (Player) sender;
        } else {
            // A null result ends the command with no further message from this method.
            target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, request.target());
            if (target == null) {
                return;
            }
            // The permission is checked after resolving, so a player who names themselves needs no
            // extra permission.
            if (target != sender && !sender.hasPermission(PERMISSION_OTHERS)) {
                UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION);
                return;
            }
        }
        launch(target, power, settings.explodeIncendiary());
        if (target == sender) {
            UtilitySupport.send(plugin, sender, Messages.EXPLODE_SELF,
                    "{power}", Integer.toString(power));
        } else {
            UtilitySupport.send(plugin, sender, Messages.EXPLODE_OTHER,
                    "{player}", target.getName(), "{power}", Integer.toString(power));
        }
        UtilitySupport.audit(plugin, sender, "explode", "target="
                + target.getName() + " power=" + power);
    }

    private void launch(Player target, int power, boolean incendiary) {
        World world = target.getWorld();
        // The fireball appears one block above the target's feet, faces straight down, and moves
        // at 3 blocks per tick downward.
        Location above = target.getLocation().add(0.0d, 1.0d, 0.0d);
        above.setPitch(90.0f);
        Fireball fireball = world.spawn(above, Fireball.class);
        regeneration.tag(fireball, ExplosionSettings.Explosive.EXPLODE);
        fireball.setDirection(new Vector(0.0d, -1.0d, 0.0d));
        fireball.setVelocity(new Vector(0.0d, -3.0d, 0.0d));
        // The yield equals the requested power, and the incendiary flag comes from settings.
        fireball.setYield(power);
        fireball.setIsIncendiary(incendiary);

        // Effects are centred on the spawn point, so their x and z match the target's position.
        effects(target, power, above);
    }

    /**
     * Tiers stack, so higher powers get every lower tier too. Example, power 60: flame 140,
     * thunder, lava 10+45*2=100, a lightning visual, the boom title, explosion 5+30/4=12, large
     * smoke 50+30*2=110, five ring strikes, explosion 8+10/5=10 and the mega title.
     */
    private void effects(Player target, int power, Location center) {
        World world = target.getWorld();
        Location at = target.getLocation();
        double x = center.getX();
        double z = center.getZ();

        particle(world, "flame", at, 20 + power * 2, 1.0d, 0.5d, 1.0d, 0.05d);
        world.playSound(at, "minecraft:entity.generic.explode", 0.7f, 1.0f);
        if (power >= 16) {
            world.playSound(at, "minecraft:entity.lightning_bolt.thunder", 0.8f, 0.9f);
            particle(world, "lava", at, 10 + (power - 15) * 2, 1.5d, 0.5d, 1.5d, 0.1d);
            // Since the centre is one block above the feet, this visual-only strike lands 14
            // blocks below the target's feet.
            world.strikeLightningEffect(new Location(world, x, center.getY() - 15.0d, z));
        }
        if (power >= 31) {
            title(target, Messages.EXPLODE_TITLE_BOOM, target.getName());
            world.playSound(at, "minecraft:entity.wither.spawn", 0.6f, 0.7f);
            particle(world, "explosion", at, 5 + (power - 30) / 4,
                    2.0d, 1.0d, 2.0d, 0.1d);
            particle(world, "large_smoke", at, 50 + (power - 30) * 2,
                    3.0d, 1.5d, 3.0d, 0.1d);
        }
        if (power >= 51) {
            for (int i = 0; i < 5; i++) {
                // Five strikes spaced 72 degrees apart on a 3-block circle at foot height.
                double angle = i * (2.0d * Math.PI / 5.0d);
                world.strikeLightningEffect(new Location(world,
                        x + Math.cos(angle) * 3.0d, at.getY(), z + Math.sin(angle) * 3.0d));
            }
            particle(world, "explosion", at, 8 + (power - 50) / 5,
                    2.0d, 1.0d, 2.0d, 0.1d);
            world.playSound(at, "minecraft:entity.ender_dragon.death", 0.4f, 0.6f);
            // Targets at 51 or more receive both titles, with the mega one sent last.
            title(target, Messages.EXPLODE_TITLE_MEGA, target.getName());
        }
        if (power >= 76) {
            // Integer division makes the ring grow one block per 5 power above 75; for example,
            // power 100 gives radius 10.
            int radius = 5 + (power - 75) / 5;
            for (int degrees = 0; degrees < 360; degrees += 10) {
                double angle = Math.toRadians(degrees);
                particle(world, "flame", new Location(world,
                        x + radius * Math.cos(angle), at.getY(),
                        z + radius * Math.sin(angle)), 10, 0.2d, 0.5d, 0.2d, 0.05d);
            }
            // The end rod column spreads only vertically, by up to 10 blocks, with
            // 150+(power-75)*3 particles.
            particle(world, "end_rod", at.clone().add(0.0d, 1.0d, 0.0d),
                    150 + (power - 75) * 3, 0.0d, 10.0d, 0.0d, 0.5d);
            world.playSound(at, "minecraft:entity.generic.explode", 1.0f, 0.5f);
            world.playSound(at, "minecraft:entity.wither.spawn", 0.5f, 0.8f);
            plugin.getMessageManager().broadcast(Messages.EXPLODE_BROADCAST,
                    "{player}", target.getName());
        }
        if (power >= 101) {
            // Rising spiral of flames, one layer per scheduled step.
            double baseY = at.getY();
            // Layer n runs n*100 units later at height n above the feet with radius 7-0.4n, so
            // layer 14 has radius 1.4; every second 15-degree point uses soul fire flame.
            for (int level = 0; level < 15; level++) {
                // These are final copies so the scheduled lambdas capture each iteration's value.
                final int height = level;
                plugin.getScheduler().runOnServerLater(() -> {
                    double spiral = Math.max(0.5d, 7.0d - height * 0.4d);
                    for (int degrees = 0; degrees < 360; degrees += 15) {
                        double angle = Math.toRadians(degrees);
                        particle(world, degrees % 30 == 0 ? "soul_fire_flame" : "flame",
                                new Location(world, x + spiral * Math.cos(angle), baseY + height,
                                        z + spiral * Math.sin(angle)), 5, 0.1d, 0.1d, 0.1d, 0.01d);
                    }
                }, level * 100L);
            }
            // Ring r of the shockwave runs r*100 units later at foot height; power 130 gives
            // 10+30/3=20 rings.
            int shockwave = 10 + (power - 100) / 3;
            for (int radius = 1; radius <= shockwave; radius++) {
                final int ring = radius;
                plugin.getScheduler().runOnServerLater(() -> {
                    for (int degrees = 0; degrees < 360; degrees += 10) {
                        double angle = Math.toRadians(degrees);
                        particle(world, "cloud", new Location(world,
                                x + ring * Math.cos(angle), baseY,
                                z + ring * Math.sin(angle)), 1, 0.1d, 0.1d, 0.1d, 0.05d);
                    }
                }, ring * 100L);
            }
            world.playSound(at, "minecraft:entity.generic.explode", 2.0f, 0.3f);
            world.playSound(at, "minecraft:entity.wither.spawn", 1.0f, 0.4f);
            world.playSound(at, "minecraft:entity.ender_dragon.growl", 1.0f, 0.5f);
            // Every online player, not only the target, gets the cataclysm title and a cave sound
            // at their own position.
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                title(online, Messages.EXPLODE_TITLE_CATACLYSM, target.getName());
                online.playSound(online.getLocation(), "minecraft:ambient.cave", 1.0f, 0.5f);
            }
        }
    }

    private static void particle(World world, String name, Location at, int count,
                                 double dx, double dy, double dz, double speed) {
        // Unknown names and particles that need extra data are skipped silently, since this call
        // passes no data and Bukkit rejects such particles without it.
        Particle particle = BukkitParticles.resolve(name).orElse(null);
        if (particle != null && particle.getDataType() == Void.class) {
            world.spawnParticle(particle, at, count, dx, dy, dz, speed);
        }
    }

    private void title(Player player, Messages message, String name) {
        String text = MessageManager.colorize(plugin.getMessageManager()
                .resolve(message, "{player}", name));
        // Only the first newline splits, giving the title and subtitle, and later newlines stay in
        // the subtitle; with no newline the subtitle is empty. The timings are fade-in 10, stay 30
        // and fade-out 10 ticks.
        String[] lines = text.split("\n", 2);
        player.sendTitle(lines[0], lines.length > 1 ? lines[1] : "", 10, 30, 10);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Only the first two words are completed.
        if (args.length == 0 || args.length > 2) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        ExplosionSettings settings = regeneration.settings();
        List<String> values = new ArrayList<>();
        // The power goes in the second word, or in the first word for players, who may give a
        // power alone.
        boolean powerSlot = args.length == 2 || (sender instanceof Player);
        if (powerSlot) {
            // Min, default and max are offered without duplicates; if the default equals the max,
            // two values are offered.
            for (int power : new int[]{settings.explodeMinPower(),
                    settings.explodeDefaultPower(), settings.explodeMaxPower()}) {
                String value = Integer.toString(power);
                if (!values.contains(value)) {
                    values.add(value);
                }
            }
        }
        // Names are offered only for the first word, and only to console senders or holders of the
        // others permission, and hidden players are left out.
        if (args.length == 1 && (sender.hasPermission(PERMISSION_OTHERS)
                || !(sender instanceof Player))) {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (PlayerNameVisibility.canSeeTarget(sender, player)) {
                    values.add(player.getName());
                }
            }
        }
        // The last word is the prefix, matched case-insensitively against every candidate.
        values.removeIf(candidate -> !candidate.toLowerCase(Locale.ROOT).startsWith(prefix));
        return values;
    }
}
