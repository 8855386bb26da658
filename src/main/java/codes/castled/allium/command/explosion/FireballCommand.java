/*
 * Launches a chosen projectile from a player's eyes, optionally with the player riding it. execute
 * accepts only players and passes the label and arguments to parse, which throws Refused to pick
 * the reply. It then checks the per-type and ride permissions, spawns the projectile, tags it with
 * the regeneration service, sets shooter and velocity, and writes an audit entry. The type table
 * is built once when the class loads by looking up entity classes by name, so a type whose class
 * the running server lacks is left out of parsing, permissions and completion.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public final class FireballCommand implements SpecCommandHandler {
    /**
     * A type's permission is this prefix plus its table key, e.g. "allium.fireball.skull".
     */
    public static final String PERMISSION_TYPE = "allium.fireball.";
    public static final String PERMISSION_RIDE = PERMISSION_TYPE + "ride";
    /**
     * The default speed is capped by the configured maximum in parse, so a maximum of 1.5 makes
     * the default 1.5.
     */
    static final double DEFAULT_SPEED = 2.0;
    /**
     * Keeps insertion order, which fixes the order of the unknown-type list and of completions.
     */
    private static final Map<String, Class<? extends Projectile>> TYPES = types();

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public FireballCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override
    public CommandSpec spec() { return CoreCommandSpecs.FIREBALL; }

    public static List<String> typeNames() { return List.copyOf(TYPES.keySet()); }

    /**
     * Parsed arguments: type is the default or a table key, and an explicitly given speed is
     * clamped to 0..maxSpeed.
     */
    record Request(String type, double speed, boolean ride) {}

    /**
     * Carries the reply for a rejected command; a null message means "show usage".
     */
    static final class Refused extends Exception {
        @Nullable final Messages message;
        final String[] replacements;
        Refused(@Nullable Messages message, String... replacements) {
            // Turns off suppression and stack-trace capture, since the exception only steers the
            // reply.
            super(null, null, false, false);
            this.message = message;
            this.replacements = replacements;
        }
    }

    /**
     * Reads "[type] [speed] [ride]", each part optional but kept in that order. With a max of 5,
     * "small 3 ride" gives (small, 3.0, true), "10" gives (fireball, 5.0, false), and "ride 2" is
     * refused with usage because nothing may follow "ride".
     */
    static Request parse(String label, String[] args, Set<String> known, double maxSpeed) throws Refused {
        String type = label.equals("fireskull") ? "skull" : "fireball";
        int i = 0;
        if (args.length > 0 && known.contains(args[0].toLowerCase(Locale.ROOT))) {
            type = args[0].toLowerCase(Locale.ROOT);
            i++;
        } else if (args.length > 0 && number(args[0]) == null && !args[0].equalsIgnoreCase("ride")) {
            throw new Refused(Messages.FIREBALL_UNKNOWN_TYPE, "{type}", args[0],
                    "{types}", String.join(", ", known));
        }
        double speed = Math.min(DEFAULT_SPEED, maxSpeed);
        if (args.length > i && !args[i].equalsIgnoreCase("ride")) {
            Double parsed = number(args[i]);
            if (parsed == null) {
                // number() also returns null for "NaN" and "Infinity", so those count as invalid
                // speeds.
                throw new Refused(Messages.FIREBALL_INVALID_SPEED, "{max}", format(maxSpeed));
            }
            // With a max of 5, "-1" becomes 0 and "7" becomes 5.
            speed = Math.max(0.0, Math.min(parsed, maxSpeed));
            i++;
        }
        boolean ride = false;
        if (args.length > i) {
            if (!args[i].equalsIgnoreCase("ride")) throw new Refused(null);
            ride = true;
            i++;
        }
        // Any argument left over after the optional "ride" is refused with usage.
        if (args.length > i) throw new Refused(null);
        return new Request(type, speed, ride);
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        Request request;
        try {
            // The label is lower-cased and stripped of any namespace first, so "allium:FireSkull"
            // still selects the skull default.
            request = parse(label(context.label()), context.args(), TYPES.keySet(), regeneration.settings().fireballMaxSpeed());
        } catch (Refused refused) {
            if (refused.message == null) context.sendInvalidArgs(spec().selfUsage());
            else UtilitySupport.send(plugin, player, refused.message, refused.replacements);
            return;
        }
        // Checked after parsing, so an unknown type gets its own reply rather than a permission
        // refusal.
        if (!player.hasPermission(PERMISSION_TYPE + request.type())) {
            UtilitySupport.send(plugin, player, Messages.FIREBALL_NO_PERMISSION, "{type}", request.type());
            return;
        }
        if (request.ride() && !player.hasPermission(PERMISSION_RIDE)) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
            return;
        }
        // The look direction is a unit vector, so the spawn point lies speed blocks ahead of the
        // eyes; at speed 2 it is 2 blocks out, and at speed 0 it spawns at the eyes without
        // motion.
        Vector direction = player.getEyeLocation().getDirection().multiply(request.speed());
        Location at = player.getEyeLocation().add(direction);
        Projectile projectile = player.getWorld().spawn(at, TYPES.get(request.type()));
        regeneration.tag(projectile, ExplosionSettings.Explosive.FIREBALL);
        projectile.setShooter(player);
        projectile.setVelocity(direction);
        // Arrows and tridents spawned here cannot be picked up.
        if (projectile instanceof AbstractArrow arrow) arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        if (request.ride()) projectile.addPassenger(player);
        UtilitySupport.audit(plugin, player, "fireball", "type=" + request.type() + " speed=" + format(request.speed()));
    }

    /**
     * First argument: only types the sender may use. Second: fixed speed suggestions 1 to 5, plus
     * "ride" if permitted. Third: only "ride". All are filtered by the lower-cased prefix of the
     * last argument.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || args.length > 3) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        final List<String> values = new ArrayList<>();
        if (args.length == 1) {
            for (String type : TYPES.keySet()) if (sender.hasPermission(PERMISSION_TYPE + type)) values.add(type);
        } else if (args.length == 2) values.addAll(List.of("1", "2", "3", "4", "5"));
        if (args.length >= 2 && sender.hasPermission(PERMISSION_RIDE)) values.add("ride");
        values.removeIf(value -> !value.startsWith(prefix));
        return values;
    }

    /**
     * Null falls back to "fireball"; "Allium:FireSkull" becomes "fireskull".
     */
    private static String label(@Nullable String value) {
        if (value == null) return "fireball";
        String bare = value.toLowerCase(Locale.ROOT);
        int colon = bare.indexOf(':');
        return colon < 0 ? bare : bare.substring(colon + 1);
    }

    /**
     * Returns null for unparseable and non-finite input, so callers handle one case.
     */
    private static @Nullable Double number(String raw) {
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) ? Double.valueOf(value) : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    private static String format(double value) {
        // Whole values drop the decimal part: 3.0 gives "3", while 2.5 stays "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * Each class is loaded by name; a missing class, a link failure or a non-projectile class is
     * skipped without error.
     */
    private static Map<String, Class<? extends Projectile>> types() {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("fireball", "org.bukkit.entity.Fireball");
        names.put("small", "org.bukkit.entity.SmallFireball");
        names.put("large", "org.bukkit.entity.LargeFireball");
        names.put("arrow", "org.bukkit.entity.Arrow");
        names.put("skull", "org.bukkit.entity.WitherSkull");
        names.put("egg", "org.bukkit.entity.Egg");
        names.put("snowball", "org.bukkit.entity.Snowball");
        names.put("expbottle", "org.bukkit.entity.ThrownExpBottle");
        names.put("dragon", "org.bukkit.entity.DragonFireball");
        names.put("splashpotion", "org.bukkit.entity.SplashPotion");
        names.put("lingeringpotion", "org.bukkit.entity.LingeringPotion");
        names.put("trident", "org.bukkit.entity.Trident");
        names.put("windcharge", "org.bukkit.entity.WindCharge");
        Map<String, Class<? extends Projectile>> types = new LinkedHashMap<>();
        names.forEach((type, name) -> {
            try { types.put(type, Class.forName(name).asSubclass(Projectile.class)); }
            catch (ClassNotFoundException | ClassCastException | LinkageError ignored) { }
        });
        return Collections.unmodifiableMap(types);
    }
}
