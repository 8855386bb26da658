/*
 * Edits and launches the firework rocket a player holds in the main hand. execute requires a
 * player sender, at least one argument and a held rocket with firework meta, then branches on the
 * first argument: clear removes effects, power sets flight power, fire spawns rockets carrying the
 * held meta, and anything else is read as key:value pairs that build new effects. Each edit is
 * made on a clone of the held stack whose meta is changed and then put back into the main hand,
 * after an inventory-busy check. complete offers tab suggestions that follow the same subcommands,
 * keys and permissions.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public final class FireworkCommand implements SpecCommandHandler {

    /**
     * Inclusive power range checked by the power subcommand and shown in its error message;
     * completion offers the same 0 to 4.
     */
    public static final int MIN_POWER = 0;
    public static final int MAX_POWER = 4;
    /**
     * Cap on existing plus newly added effects on one rocket.
     */
    public static final int MAX_EFFECTS = 16;
    /**
     * DEFAULT_FIRE_LIMIT applies when no config value is read, and HARD_FIRE_LIMIT is the ceiling
     * fireLimit clamps to.
     */
    private static final int DEFAULT_FIRE_LIMIT = 10;
    private static final int HARD_FIRE_LIMIT = 50;

    private final PluginStart plugin;

    public FireworkCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.FIREWORK;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        if (!(sender instanceof Player player)) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_ONLY);
            return;
        }

        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // The held item must be a rocket whose meta is FireworkMeta; heldMeta is reused later as
        // the template for fired rockets and for the existing effect count.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (UtilitySupport.isAir(held) || held.getType() != Material.FIREWORK_ROCKET
                || !(held.getItemMeta() instanceof FireworkMeta heldMeta)) {
            UtilitySupport.send(plugin, player, Messages.FIREWORK_HOLD);
            return;
        }

        // Subcommand names match case-insensitively, so "CLEAR" and "clear" behave alike.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("clear".equals(sub)) {
            if (args.length != 1) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            if (UtilitySupport.isInventoryBusy(plugin, player)) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY,
                        "{player}", player.getName());
                return;
            }
            // The meta is edited on a clone, which then replaces the main-hand item, so the held
            // stack object itself is never changed in place.
            ItemStack copy = held.clone();
            FireworkMeta meta = (FireworkMeta) copy.getItemMeta();
            meta.clearEffects();
            copy.setItemMeta(meta);
            player.getInventory().setItemInMainHand(copy);
            UtilitySupport.send(plugin, player, Messages.FIREWORK_CLEARED);
            UtilitySupport.audit(plugin, player, "firework_clear", "cleared");
            return;
        }

        if ("power".equals(sub) || "p".equals(sub)) {
            if (args.length != 2) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            if (UtilitySupport.isInventoryBusy(plugin, player)) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY,
                        "{player}", player.getName());
                return;
            }
            // A non-numeric value gives null and is reported with the same message as an
            // out-of-range one, e.g. "power 7" or "power x" both show the 0 to 4 range.
            Integer power = parseInt(args[1]);
            if (power == null || power < MIN_POWER || power > MAX_POWER) {
                UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_POWER,
                        "{min}", Integer.toString(MIN_POWER),
                        "{max}", Integer.toString(MAX_POWER));
                return;
            }
            ItemStack copy = held.clone();
            FireworkMeta meta = (FireworkMeta) copy.getItemMeta();
            meta.setPower(power);
            copy.setItemMeta(meta);
            player.getInventory().setItemInMainHand(copy);
            UtilitySupport.send(plugin, player, Messages.FIREWORK_POWER_SET,
                    "{power}", Integer.toString(power));
            UtilitySupport.audit(plugin, player, "firework_power", "power=" + power);
            return;
        }

        // Firing needs its own permission and, unlike the other branches, neither checks the
        // inventory nor changes the held item.
        if ("fire".equals(sub) || "f".equals(sub)) {
            if (!player.hasPermission("allium.firework.fire")) {
                UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
                return;
            }
            if (args.length > 2) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            // With no second argument, one rocket is launched straight up from the player's
            // location with no velocity set.
            int amount = 1;
            boolean directed = false;
            if (args.length == 2) {
                Integer parsed = parseInt(args[1]);
                if (parsed != null) {
                    // Zero and negative counts are rejected rather than clamped.
                    if (parsed < 1) {
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                                "{value}", args[1], "{key}", "amount");
                        return;
                    }
                    // Counts above the limit are clamped with a notice, e.g. with a limit of 10,
                    // "fire 25" launches 10 rockets and reports the limit.
                    int limit = fireLimit();
                    if (parsed > limit) {
                        amount = limit;
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_FIRE_LIMIT,
                                "{limit}", Integer.toString(limit));
                    } else {
                        amount = parsed;
                    }
                } else {
                    // A non-numeric argument launches a single rocket along the look direction
                    directed = true;
                }
            }

            for (int i = 0; i < amount; i++) {
                Firework rocket = player.getWorld().spawn(player.getLocation(), Firework.class);
                // Each rocket gets its own clone of the held meta, so capping power for a directed
                // shot never changes heldMeta or the held item.
                FireworkMeta launchMeta = heldMeta.clone();
                if (directed) {
                    // The look direction is a unit vector scaled to a small velocity of 0.07
                    // blocks per tick, and power above 1 is lowered to 1 for this shot.
                    Vector direction = player.getEyeLocation().getDirection().multiply(0.07);
                    if (launchMeta.getPower() > 1) {
                        launchMeta.setPower(1);
                    }
                    rocket.setVelocity(direction);
                }
                rocket.setFireworkMeta(launchMeta);
            }
            UtilitySupport.send(plugin, player, Messages.FIREWORK_FIRED,
                    "{count}", Integer.toString(amount));
            UtilitySupport.audit(plugin, player, "firework_fire", "count=" + amount + " directed=" + directed);
            return;
        }

        // Only the effect-building path reaches here, because every named subcommand branch above
        // returns.
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY,
                    "{player}", player.getName());
            return;
        }

        // parsed collects finished effects, while builder holds the effect still being assembled;
        // hasPrimaryColor marks that builder has a color and may be built.
        List<FireworkEffect> parsed = new ArrayList<>();
        FireworkEffect.Builder builder = FireworkEffect.builder();
        boolean hasPrimaryColor = false;
        for (String arg : args) {
            int sep = arg.indexOf(':');
            // sep of -1 means no colon and 0 means an empty key, while a colon as the last
            // character leaves an empty value; e.g. "color:" and ":red" are both rejected.
            if (sep <= 0 || sep == arg.length() - 1) {
                UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                        "{value}", arg, "{key}", "meta");
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            String key = arg.substring(0, sep).toLowerCase(Locale.ROOT);
            String val = arg.substring(sep + 1);
            // Keys are lowercased but values are not; fade, shape and effect keys apply to the
            // current builder, so they attach to the effect begun by the most recent color key.
            switch (key) {
                case "color", "colour", "c" -> {
                    // Every further color key starts a new effect
                    if (hasPrimaryColor) {
                        // Example: "color:red fade:blue color:green shape:star" yields a red
                        // effect fading to blue and a green star effect.
                        parsed.add(builder.build());
                        builder = FireworkEffect.builder();
                    }
                    List<Color> colors = parseColors(val);
                    if (colors == null) {
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                                "{value}", val, "{key}", key);
                        return;
                    }
                    builder.withColor(colors);
                    hasPrimaryColor = true;
                }
                // A fade given before any color lands on the first effect, since the builder is
                // only replaced when a second color key arrives.
                case "fade", "f" -> {
                    List<Color> colors = parseColors(val);
                    if (colors == null) {
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                                "{value}", val, "{key}", key);
                        return;
                    }
                    builder.withFade(colors);
                }
                case "shape", "type", "s", "t" -> {
                    FireworkEffect.Type shape = parseShape(val);
                    if (shape == null) {
                        UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                                "{value}", val, "{key}", key);
                        return;
                    }
                    builder.with(shape);
                }
                case "effect", "e" -> {
                    // The -1 limit keeps empty parts, so an input such as "trail," fails on its
                    // empty part instead of passing.
                    String[] parts = val.split(",", -1);
                    // One unknown part rejects the argument; flags already set on the builder are
                    // discarded because nothing is written to the item on this return.
                    for (String part : parts) {
                        String eff = part.trim().toLowerCase(Locale.ROOT);
                        if ("twinkle".equals(eff) || "flicker".equals(eff)) {
                            builder.flicker(true);
                        } else if ("trail".equals(eff)) {
                            builder.trail(true);
                        } else {
                            UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                                    "{value}", val, "{key}", key);
                            return;
                        }
                    }
                }
                // Unknown keys report the error and then the usage text, as a malformed pair does.
                default -> {
                    UtilitySupport.send(plugin, player, Messages.FIREWORK_INVALID_FORMAT,
                            "{value}", val, "{key}", key);
                    context.sendInvalidArgs(spec().selfUsage());
                    return;
                }
            }
        }

        // The last effect is only built if a color was given, so no builder is built without a
        // color.
        if (hasPrimaryColor) {
            parsed.add(builder.build());
        }
        // Arguments with no color key, such as only "shape:star", end up here.
        if (parsed.isEmpty()) {
            UtilitySupport.send(plugin, player, Messages.FIREWORK_COLOR_REQUIRED);
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // The total counts effects already on the rocket, e.g. one existing plus two new gives 3,
        // which needs the multiple permission and must not exceed MAX_EFFECTS.
        int existingCount = heldMeta.getEffectsSize();
        int totalCount = existingCount + parsed.size();
        if (totalCount > 1 && !player.hasPermission("allium.firework.multiple")) {
            UtilitySupport.send(plugin, player, Messages.FIREWORK_NO_MULTIPLE);
            return;
        }
        if (totalCount > MAX_EFFECTS) {
            UtilitySupport.send(plugin, player, Messages.FIREWORK_TOO_MANY,
                    "{max}", Integer.toString(MAX_EFFECTS));
            return;
        }

        ItemStack copy = held.clone();
        FireworkMeta meta = (FireworkMeta) copy.getItemMeta();
        // addEffects appends, so existing effects stay on the rocket ahead of the new ones.
        meta.addEffects(parsed);
        copy.setItemMeta(meta);
        player.getInventory().setItemInMainHand(copy);
        UtilitySupport.send(plugin, player, Messages.FIREWORK_ADDED,
                "{count}", Integer.toString(parsed.size()),
                "{total}", Integer.toString(totalCount));
        UtilitySupport.audit(plugin, player, "firework",
                "added=" + parsed.size() + " total=" + totalCount);
    }

    /**
     * Suggestions are lowercase because the typed argument is lowercased before matching, and
     * nothing is offered without the base firework permission.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.firework")) {
            return List.of();
        }
        // For the first argument a started color key is completed as colors; otherwise the
        // subcommand names and "color:" are filtered by the typed prefix.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            if (prefix.startsWith("color:") || prefix.startsWith("colour:") || prefix.startsWith("c:")) {
                return completeColors(prefix);
            }
            List<String> out = new ArrayList<>();
            out.add("clear");
            out.add("power");
            out.add("color:");
            if (sender.hasPermission("allium.firework.fire")) {
                out.add("fire");
            }
            return out.stream().filter(v -> v.startsWith(prefix)).toList();
        }
        // Later arguments are matched on the first argument for subcommands and on the last
        // argument for the key being typed.
        String first = args[0].toLowerCase(Locale.ROOT);
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        if ("clear".equals(first)) {
            return List.of();
        }
        if ("power".equals(first) || "p".equals(first)) {
            if (args.length == 2) {
                return List.of("0", "1", "2", "3", "4").stream().filter(v -> v.startsWith(current)).toList();
            }
            return List.of();
        }
        if ("fire".equals(first) || "f".equals(first)) {
            if (args.length == 2 && sender.hasPermission("allium.firework.fire")) {
                // "aim" stands for any non-numeric value, which execute treats as a directed
                // single shot.
                return List.of("1", "3", "5", "aim").stream().filter(v -> v.startsWith(current)).toList();
            }
            return List.of();
        }
        if (current.startsWith("color:") || current.startsWith("colour:") || current.startsWith("c:")
                || current.startsWith("fade:") || current.startsWith("f:")) {
            return completeColors(current);
        }
        if (current.startsWith("shape:") || current.startsWith("type:") || current.startsWith("s:")
                || current.startsWith("t:")) {
            // The key as typed, colon included, is kept, so "s:st" completes to "s:star".
            String keyPrefix = current.substring(0, current.indexOf(':') + 1);
            return List.of("ball", "large", "star", "creeper", "burst").stream()
                    .map(v -> keyPrefix + v)
                    .filter(v -> v.startsWith(current))
                    .toList();
        }
        if (current.startsWith("effect:") || current.startsWith("e:")) {
            String keyPrefix = current.substring(0, current.indexOf(':') + 1);
            return List.of("trail", "twinkle", "trail,twinkle", "twinkle,trail").stream()
                    .map(v -> keyPrefix + v)
                    .filter(v -> v.startsWith(current))
                    .toList();
        }
        // Beyond the first argument, "color:" is offered only with the multiple permission,
        // because a further color key starts an extra effect.
        List<String> keys = new ArrayList<>(List.of(
                "fade:",
                "shape:ball",
                "shape:large",
                "shape:star",
                "shape:creeper",
                "shape:burst",
                "effect:trail",
                "effect:twinkle",
                "effect:trail,twinkle"));
        if (sender.hasPermission("allium.firework.multiple")) {
            keys.add("color:");
        }
        return keys.stream().filter(v -> v.startsWith(current)).toList();
    }

    /**
     * Reads the configured count with DEFAULT_FIRE_LIMIT as fallback and clamps it into 1 to
     * HARD_FIRE_LIMIT, e.g. 0 becomes 1 and 80 becomes 50.
     */
    private int fireLimit() {
        int configured = plugin.getConfig() == null ? DEFAULT_FIRE_LIMIT
                : plugin.getConfig().getInt("spawnmob.limit", DEFAULT_FIRE_LIMIT);
        return Math.max(1, Math.min(HARD_FIRE_LIMIT, configured));
    }

    private static List<String> completeColors(String current) {
        int colon = current.indexOf(':');
        int lastComma = current.lastIndexOf(',');
        // Completion replaces only the part after the last colon or comma, e.g. "color:red,bl"
        // keeps "color:red," and matches dye names starting with "bl", giving entries such as
        // "color:red,blue".
        int cut = Math.max(colon, lastComma) + 1;
        String prefix = current.substring(0, cut);
        String tail = current.substring(cut);
        List<String> out = new ArrayList<>();
        for (DyeColor dye : DyeColor.values()) {
            String name = dye.name().toLowerCase(Locale.ROOT);
            if (name.startsWith(tail)) {
                out.add(prefix + name);
            }
        }
        return out;
    }

    /**
     * Each comma-separated part is converted by PotionCommand.parseColor, and a single unreadable
     * part makes the whole list null, so a key's colors are all accepted or none are.
     */
    static @Nullable List<Color> parseColors(String raw) {
        String[] parts = raw.split(",", -1);
        List<Color> colors = new ArrayList<>(parts.length);
        for (String part : parts) {
            Color c = PotionCommand.parseColor(part);
            if (c == null) {
                return null;
            }
            colors.add(c);
        }
        return colors.isEmpty() ? null : colors;
    }

    static @Nullable FireworkEffect.Type parseShape(String raw) {
        // Input is trimmed, lowercased and has hyphens turned into underscores, so "Ball-Large"
        // and "large_ball" both map to BALL_LARGE.
        return switch (raw.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "ball" -> FireworkEffect.Type.BALL;
            case "large", "ball_large", "large_ball" -> FireworkEffect.Type.BALL_LARGE;
            case "star" -> FireworkEffect.Type.STAR;
            case "creeper" -> FireworkEffect.Type.CREEPER;
            case "burst" -> FireworkEffect.Type.BURST;
            default -> null;
        };
    }

    /**
     * Integer.parseInt throws for text and for values outside the int range, so both give null
     * here; in the fire branch such input counts as non-numeric and launches a directed shot.
     */
    private static @Nullable Integer parseInt(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
