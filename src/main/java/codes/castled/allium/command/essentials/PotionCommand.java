/*
 * Implements a player command that lists, clears, applies or builds custom effects on a
 * potion-type item held in the main hand. execute picks a mode from the first argument; in
 * building mode it folds key:value tokens into pending effect, amplifier and duration fields, and
 * turns each complete trio into a PotionEffect. The distinct effect count is checked against a
 * permission before a cloned item is changed and put back in the hand. complete follows the same
 * token grammar for tab completion. Static helpers resolve effect names through aliases, the
 * registry, legacy names and reflected static fields, and parse input into values or null so
 * callers can stop before anything changes.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.library.PotionAdapter;
import codes.castled.allium.message.Messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /potion} — inline custom-effect editor for held potions.
 *
 * <ul>
 *   <li><b>No args</b> — lists allowed effect names.
 *   <li><b>{@code clear}</b> — strips custom effects from the held potion.
 *   <li><b>{@code apply}</b> — gives the held potion's custom effects to you.
 *   <li><b>{@code key:value} pairs</b> — e.g.
 *       {@code effect:swiftness power:2 duration:300 splash:true color:blue}.
 *       Once an effect, a power/amplifier and a duration are all set, the
 *       effect is added and those fields reset for the next one.
 *       {@code color} recolors the item. Everything is parsed before the item
 *       is changed — invalid input changes nothing. Aliases: e/p/a/d/s/c
 *       (and colour).
 *   <li><b>Multiple distinct effects</b> on one carrier additionally require
 *       {@code allium.potions.multiple}.
 * </ul>
 *
 * <p>Permissions: {@code allium.potion.apply} (give custom effects),
 * {@code allium.potions.multiple} (combining several effects),
 * {@code allium.potions.<effect>} or {@code allium.potions.*} (use that effect).
 */
public final class PotionCommand implements SpecCommandHandler {

  /**
   * Upper bound for user-entered seconds; times 20 it gives 20,000,000 ticks, which fits easily in
   * an int.
   */
  private static final int MAX_DURATION_SECONDS = 1_000_000;
  /**
   * Power is the 1-based level users type and amplifier is the 0-based value Bukkit stores, so
   * power 256 maps to amplifier 255.
   */
  private static final int MAX_POWER = 256;
  private static final int MAX_AMPLIFIER = 255;
  /**
   * Duration values suggested by tab completion, in seconds; "-1" is the infinite sentinel
   * accepted by parseDurationTicks.
   */
  private static final List<String> COMMON_DURATIONS =
      List.of("30", "60", "120", "300", "600", "-1");

  // Frequently-used names that differ from Bukkit's registry keys.
  private static final Map<String, String> EFFECT_ALIASES = Map.ofEntries(
      Map.entry("swiftness", "speed"),
      Map.entry("slow", "slowness"),
      Map.entry("fast_digging", "haste"),
      Map.entry("digspeed", "haste"),
      Map.entry("slow_digging", "mining_fatigue"),
      Map.entry("fatigue", "mining_fatigue"),
      Map.entry("increase_damage", "strength"),
      Map.entry("dmg", "strength"),
      Map.entry("heal", "instant_health"),
      Map.entry("healing", "instant_health"),
      Map.entry("instant_heal", "instant_health"),
      Map.entry("harm", "instant_damage"),
      Map.entry("harming", "instant_damage"),
      Map.entry("jump", "jump_boost"),
      Map.entry("leaping", "jump_boost"),
      Map.entry("confusion", "nausea"),
      Map.entry("regen", "regeneration"),
      Map.entry("damage_resistance", "resistance"),
      Map.entry("fireres", "fire_resistance"),
      Map.entry("fire_res", "fire_resistance"),
      Map.entry("water_breath", "water_breathing"),
      Map.entry("waterbreath", "water_breathing"),
      Map.entry("invis", "invisibility"),
      Map.entry("nv", "night_vision"),
      Map.entry("nightvision", "night_vision")
  );

  // Static PotionEffectType fields on this server build, keyed by canonical key.
  private static final Map<String, PotionEffectType> STATIC_EFFECTS = loadStaticEffects();

  /**
   * Builds a canonical-key lookup from the public static PotionEffectType constants by reflection,
   * for use when registry and name lookups find nothing. putIfAbsent keeps the first field seen
   * when two fields share a key. Map.copyOf returns an immutable map with unspecified iteration
   * order, so the LinkedHashMap order is not kept; allowedEffectKeys sorts its output anyway.
   */
  private static Map<String, PotionEffectType> loadStaticEffects() {
    Map<String, PotionEffectType> map = new LinkedHashMap<>();
    for (Field field : PotionEffectType.class.getFields()) {
      // Skips instance fields and static fields of any other type, so the cast below cannot fail.
      if (!Modifier.isStatic(field.getModifiers()) || field.getType() != PotionEffectType.class) {
        continue;
      }
      try {
        // A null receiver is valid here because only static fields reach this point.
        PotionEffectType value = (PotionEffectType) field.get(null);
        if (value != null) {
          map.putIfAbsent(canonicalKey(value), value);
        }
      } catch (IllegalAccessException | RuntimeException ignored) {
        // Skip fields that cannot be read on this server.
      }
    }
    return Map.copyOf(map);
  }

  /**
   * Passed to every UtilitySupport call for messaging, busy checks and auditing.
   */
  private final PluginStart plugin;

  public PotionCommand(PluginStart plugin) {
    this.plugin = plugin;
  }

  @Override
  public CommandSpec spec() {
    return CoreCommandSpecs.POTION;
  }

  @Override
  public void execute(BukkitCommandContext context) {
    CommandSender sender = context.sender();
    // Every mode needs a player with an inventory, so other senders are refused before arguments
    // are read.
    if (!(sender instanceof Player player)) {
      UtilitySupport.send(plugin, sender, Messages.PLAYER_ONLY);
      return;
    }
    String[] args = context.args();
    // Listing needs no held item, so it is handled before the item check.
    if (args.length == 0) {
      Set<String> allowed = allowedEffectKeys(player);
      if (allowed.isEmpty()) {
        UtilitySupport.send(plugin, player, Messages.POTION_NONE_ALLOWED);
      } else {
        UtilitySupport.send(plugin, player, Messages.POTION_LIST,
            "{effects}", String.join(", ", allowed));
      }
      return;
    }
    ItemStack held = player.getInventory().getItemInMainHand();
    // Needs both a carrier material and PotionMeta; meta is read again by apply and by the
    // distinct-effect check in building mode.
    if (!isPotionCarrier(held) || !(held.getItemMeta() instanceof PotionMeta meta)) {
      UtilitySupport.send(plugin, player, Messages.POTION_HOLD);
      return;
    }
    // Subcommands are case-insensitive; any other first token is treated as a key:value pair.
    String sub = args[0].toLowerCase(Locale.ROOT);
    if ("clear".equals(sub)) {
      // Extra tokens after clear are rejected rather than ignored.
      if (args.length != 1) {
        context.sendInvalidArgs(spec().selfUsage());
        return;
      }
      // Checked before the item is replaced; when it reports busy, nothing changes.
      if (UtilitySupport.isInventoryBusy(plugin, player)) {
        UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
        return;
      }
      // The held stack is cloned, edited and set back into the main hand.
      ItemStack copy = held.clone();
      PotionMeta clearMeta = (PotionMeta) copy.getItemMeta();
      clearMeta.clearCustomEffects();
      copy.setItemMeta(clearMeta);
      player.getInventory().setItemInMainHand(copy);
      UtilitySupport.send(plugin, player, Messages.POTION_CLEARED);
      UtilitySupport.audit(plugin, player, "potion_clear", "type=" + copy.getType().name());
      return;
    }
    if ("apply".equals(sub)) {
      if (args.length != 1) {
        context.sendInvalidArgs(spec().selfUsage());
        return;
      }
      // Applying has its own permission, separate from editing the item.
      if (!player.hasPermission("allium.potion.apply")) {
        UtilitySupport.send(plugin, player, Messages.NO_PERMISSION);
        return;
      }
      List<PotionEffect> effects = meta.getCustomEffects();
      // Only custom effects are given; an item without any gets a message instead.
      if (effects.isEmpty()) {
        UtilitySupport.send(plugin, player, Messages.POTION_NO_EFFECTS);
        return;
      }
      for (PotionEffect effect : effects) {
        // Each effect is added with the boolean flag set to true.
        player.addPotionEffect(effect, true);
      }
      UtilitySupport.send(plugin, player, Messages.POTION_APPLIED, "{count}", Integer.toString(effects.size()));
      UtilitySupport.audit(plugin, player, "potion_apply", "count=" + effects.size());
      return;
    }
    // key:value parsing/building mode.
    if (UtilitySupport.isInventoryBusy(plugin, player)) {
      UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
      return;
    }

    // parsedEffects holds finished effects; the three pending fields build the current one. The
    // splash and color overrides apply to the whole item, and a later token overwrites an earlier
    // one.
    List<PotionEffect> parsedEffects = new ArrayList<>();
    Boolean splashOverride = null;
    Color colorOverride = null;
    PotionEffectType pendingType = null;
    Integer pendingAmplifier = null;
    Integer pendingDurationTicks = null;
    for (String arg : args) {
      int sep = arg.indexOf(':');
      // sep is -1 when there is no colon and 0 when the key is empty, so both fail; sep at the
      // last index means an empty value. For example ":5" and "effect:" are both rejected.
      if (sep <= 0 || sep == arg.length() - 1) {
        UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", arg);
        return;
      }
      String key = arg.substring(0, sep).toLowerCase(Locale.ROOT);
      String val = arg.substring(sep + 1);
      switch (key) {
        case "effect", "e" -> {
          // A second effect token while one is still incomplete is an error, not a replacement.
          if (pendingType != null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID);
            context.sendInvalidArgs(spec().selfUsage());
            return;
          }
          PotionEffectType resolved = resolveEffect(val);
          if (resolved == null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", val);
            return;
          }
          // The permission is checked per effect as it is resolved, so one forbidden effect stops
          // the whole command.
          if (!hasEffectPermission(player, resolved)) {
            UtilitySupport.send(plugin, player, Messages.POTION_NO_EFFECT_PERM, "{effect}", canonicalKey(resolved));
            return;
          }
          pendingType = resolved;
        }
        case "power", "p" -> {
          Integer parsed = parseInt(val, 0, MAX_POWER);
          if (parsed == null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", val);
            return;
          }
          // Power p becomes amplifier p-1 clamped to [0, 255]: power:2 gives 1, and power:0 also
          // gives 0. A later power or amplifier token overwrites an earlier one in the same group.
          pendingAmplifier = Math.max(0, Math.min(MAX_AMPLIFIER, parsed - 1));
        }
        case "amplifier", "a" -> {
          Integer parsed = parseInt(val, 0, MAX_AMPLIFIER);
          if (parsed == null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", val);
            return;
          }
          pendingAmplifier = parsed;
        }
        // The value is stored in ticks: seconds times 20, or -1 for infinite.
        case "duration", "d" -> {
          Integer ticks = parseDurationTicks(val);
          if (ticks == null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", val);
            return;
          }
          pendingDurationTicks = ticks;
        }
        case "splash", "s" -> {
          Boolean parsed = parseBool(val);
          if (parsed == null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", val);
            return;
          }
          splashOverride = parsed;
        }
        case "color", "colour", "c" -> {
          Color parsed = parseColor(val);
          if (parsed == null) {
            UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", val);
            return;
          }
          colorOverride = parsed;
        }
        default -> {
          UtilitySupport.send(plugin, player, Messages.POTION_INVALID_META, "{value}", arg);
          return;
        }
      }
      // A group finishes once all three fields are set, in any order. For example "d:30 e:speed
      // p:2" adds speed with 600 ticks and amplifier 1 at the third token, then clears the fields
      // for the next group.
      if (pendingType != null && pendingAmplifier != null && pendingDurationTicks != null) {
        // A zero duration on an instant effect becomes 1 tick; zero on other effects passes
        // through unchanged.
        int ticks = isInstant(pendingType) && pendingDurationTicks == 0 ? 1 : pendingDurationTicks;
        parsedEffects.add(new PotionEffect(pendingType, ticks, pendingAmplifier));
        pendingType = null;
        pendingAmplifier = null;
        pendingDurationTicks = null;
      }
    }
    // A half-built group left at the end is an error, as is input that adds no effect, splash or
    // color. In either case the item is still untouched.
    if (pendingType != null || pendingAmplifier != null || pendingDurationTicks != null
        || (parsedEffects.isEmpty() && splashOverride == null && colorOverride == null)) {
      UtilitySupport.send(plugin, player, Messages.POTION_INVALID);
      context.sendInvalidArgs(spec().selfUsage());
      return;
    }

    // Resulting distinct effect set is checked before any mutation.
    Set<PotionEffectType> distinct = new LinkedHashSet<>();
    // Existing and new effect types are merged into one set, so re-adding an effect the item
    // already has counts once. Existing speed plus a new speed is one type and needs no multiple
    // permission.
    for (PotionEffect existing : meta.getCustomEffects()) {
      distinct.add(existing.getType());
    }
    for (PotionEffect added : parsedEffects) {
      distinct.add(added.getType());
    }
    if (distinct.size() > 1 && !player.hasPermission("allium.potions.multiple")) {
      UtilitySupport.send(plugin, player, Messages.POTION_NO_MULTIPLE);
      return;
    }

    // All validation is done at this point; from here on only the clone is changed.
    ItemStack copy = held.clone();
    if (splashOverride != null) {
      // Only plain and splash potions switch type; other carriers keep theirs.
      if (splashOverride && copy.getType() == Material.POTION) {
        copy.setType(Material.SPLASH_POTION);
      } else if (!splashOverride && copy.getType() == Material.SPLASH_POTION) {
        copy.setType(Material.POTION);
      }
    }
    PotionMeta built = (PotionMeta) copy.getItemMeta();
    for (PotionEffect effect : parsedEffects) {
      // The true flag replaces an existing custom effect of the same type instead of keeping both.
      built.addCustomEffect(effect, true);
    }
    if (colorOverride != null) {
      built.setColor(colorOverride);
    }
    // Renaming uses the material after any splash change, and runs only when effects were added.
    if (!parsedEffects.isEmpty()) {
      // Name the item after its effects.
      PotionAdapter.nameFromEffects(built, copy.getType());
    }
    copy.setItemMeta(built);
    player.getInventory().setItemInMainHand(copy);

    List<String> summary = new ArrayList<>();
    for (PotionEffect effect : parsedEffects) {
      // Ticks are turned back into whole seconds for display: 600 ticks shows as "30s", and -1
      // shows as "infinite". Amplifier plus one shows the power level.
      String dur = effect.getDuration() == -1 ? "infinite" : (effect.getDuration() / 20) + "s";
      summary.add(canonicalKey(effect.getType()) + " " + (effect.getAmplifier() + 1) + " (" + dur + ")");
    }
    if (splashOverride != null) {
      summary.add("splash:" + splashOverride);
    }
    if (colorOverride != null) {
      // Masks the RGB value to 24 bits and prints it as six uppercase hex digits, such as
      // "#FF0000".
      summary.add(String.format(Locale.ROOT, "#%06X", colorOverride.asRGB() & 0xFFFFFF));
    }
    String joined = String.join(", ", summary);
    UtilitySupport.send(plugin, player, Messages.POTION_UPDATED, "{summary}", joined);
    UtilitySupport.audit(plugin, player, "potion", "applied=" + joined);
  }

  /**
   * Tab completion; without the base permission it suggests nothing. Output lists are capped at 64
   * entries where limit is applied.
   */
  public List<String> complete(CommandSender sender, String[] args) {
    if (!sender.hasPermission("allium.potion")) {
      return List.of();
    }
    // For the first token, offers subcommands, effect entries the sender may use, and splash
    // values, filtered by the typed prefix.
    if (args.length <= 1) {
      String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
      List<String> out = new ArrayList<>();
      out.add("clear");
      if (sender.hasPermission("allium.potion.apply")) {
        out.add("apply");
      }
      for (String key : allowedEffectKeys(sender)) {
        out.add("effect:" + key);
      }
      out.add("splash:true");
      out.add("splash:false");
      return out.stream().filter(value -> value.startsWith(prefix)).limit(64).toList();
    }
    String first = args[0].toLowerCase(Locale.ROOT);
    // clear and apply take no further tokens, so nothing is suggested after them.
    if ("clear".equals(first) || "apply".equals(first)) {
      return List.of();
    }
    // Complete the token currently being typed.
    String current = args[args.length - 1].toLowerCase(Locale.ROOT);
    // Only the last token is completed; earlier tokens matter only for the group scan further
    // down.
    if (current.startsWith("effect:") || current.startsWith("e:")) {
      // keyPrefix keeps the key form the user typed, so "e:sp" completes to "e:speed", not
      // "effect:speed".
      String keyPrefix = current.substring(0, current.indexOf(':') + 1);
      String valPrefix = current.substring(current.indexOf(':') + 1);
      return allowedEffectKeys(sender).stream()
          .filter(key -> key.startsWith(valPrefix))
          .map(key -> keyPrefix + key)
          .limit(64)
          .toList();
    }
    if (current.startsWith("power:") || current.startsWith("p:")) {
      String keyPrefix = current.substring(0, current.indexOf(':') + 1);
      // Offers only the common levels 1–4; other values in range are still accepted by execute.
      return List.of("1", "2", "3", "4").stream()
          .map(value -> keyPrefix + value)
          .filter(value -> value.startsWith(current))
          .toList();
    }
    if (current.startsWith("amplifier:") || current.startsWith("a:")) {
      String keyPrefix = current.substring(0, current.indexOf(':') + 1);
      return List.of("0", "1", "2", "3").stream()
          .map(value -> keyPrefix + value)
          .filter(value -> value.startsWith(current))
          .toList();
    }
    if (current.startsWith("duration:") || current.startsWith("d:")) {
      String keyPrefix = current.substring(0, current.indexOf(':') + 1);
      // Matched against the whole current token, so "d:3" offers "d:30" and "d:300".
      return COMMON_DURATIONS.stream()
          .map(value -> keyPrefix + value)
          .filter(value -> value.startsWith(current))
          .toList();
    }
    if (current.startsWith("splash:") || current.startsWith("s:")) {
      String keyPrefix = current.substring(0, current.indexOf(':') + 1);
      return List.of("true", "false").stream()
          .map(value -> keyPrefix + value)
          .filter(value -> value.startsWith(current))
          .toList();
    }
    if (current.startsWith("color:") || current.startsWith("colour:") || current.startsWith("c:")) {
      String keyPrefix = current.substring(0, current.indexOf(':') + 1);
      String valPrefix = current.substring(current.indexOf(':') + 1);
      List<String> out = new ArrayList<>();
      // Only dye names are suggested; hex colors are accepted by parseColor but never offered.
      for (DyeColor dye : DyeColor.values()) {
        String name = dye.name().toLowerCase(Locale.ROOT);
        if (name.startsWith(valPrefix)) {
          out.add(keyPrefix + name);
        }
      }
      return out;
    }
    // Suggest the next missing field of the current effect group.
    boolean hasEffect = false;
    boolean hasPower = false;
    boolean hasDuration = false;
    boolean hasSplash = false;
    // Scans every token before the current one and resets the three group flags whenever all are
    // set, mirroring how execute completes groups. Splash is never reset because it applies to the
    // whole item.
    for (int i = 0; i < args.length - 1; i++) {
      String lowered = args[i].toLowerCase(Locale.ROOT);
      if (lowered.startsWith("effect:") || lowered.startsWith("e:")) {
        hasEffect = true;
      } else if (lowered.startsWith("power:") || lowered.startsWith("p:")
          || lowered.startsWith("amplifier:") || lowered.startsWith("a:")) {
        hasPower = true;
      } else if (lowered.startsWith("duration:") || lowered.startsWith("d:")) {
        hasDuration = true;
      } else if (lowered.startsWith("splash:") || lowered.startsWith("s:")) {
        hasSplash = true;
      }
      if (hasEffect && hasPower && hasDuration) {
        hasEffect = false;
        hasPower = false;
        hasDuration = false;
      }
    }
    List<String> suggestions = new ArrayList<>();
    // Suggests the first missing field in order: effect, then power or amplifier, then duration;
    // splash is offered until it has been used.
    if (!hasEffect) {
      for (String key : allowedEffectKeys(sender)) {
        suggestions.add("effect:" + key);
      }
    } else if (!hasPower) {
      suggestions.addAll(List.of("power:1", "power:2", "power:3", "power:4",
          "amplifier:0", "amplifier:1", "amplifier:2", "amplifier:3"));
    } else if (!hasDuration) {
      for (String duration : COMMON_DURATIONS) {
        suggestions.add("duration:" + duration);
      }
    }
    if (!hasSplash) {
      suggestions.add("splash:true");
      suggestions.add("splash:false");
    }
    return suggestions.stream().filter(value -> value.startsWith(current)).limit(64).toList();

  }

  /** True for every Material variant carrying potion meta (arrows included). */
  static boolean isPotionCarrier(@Nullable ItemStack stack) {
    // getType is reached only when isAir returns false.
    if (UtilitySupport.isAir(stack)) {
      return false;
    }
    return switch (stack.getType()) {
      case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> true;
      default -> false;
    };
  }

  /**
   * Resolves an effect token by key (with common aliases), then by legacy
   * name, then through the static-field map.
   */
  @Nullable
  static PotionEffectType resolveEffect(String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    // Normalizes input: "minecraft:Fire-Res" becomes "fire_res", which the alias table then maps
    // to "fire_resistance".
    String normalized = raw.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "").replace('-', '_');
    String aliased = EFFECT_ALIASES.getOrDefault(normalized, normalized);
    try {
      // NamespacedKey.minecraft throws IllegalArgumentException for characters not allowed in
      // keys, such as spaces; the catch lets those tokens still try the name lookups.
      PotionEffectType byKey = PotionEffectType.getByKey(NamespacedKey.minecraft(aliased));
      if (byKey != null) {
        return byKey;
      }
    } catch (IllegalArgumentException ignored) {
      // Invalid key formats fall through to name lookups.
    }
    // Tries the legacy name for the aliased form first, then for the unaliased form, so an alias
    // never hides a real legacy name.
    PotionEffectType byName = PotionEffectType.getByName(aliased.toUpperCase(Locale.ROOT));
    if (byName != null) {
      return byName;
    }
    PotionEffectType rawByName = PotionEffectType.getByName(normalized.toUpperCase(Locale.ROOT));
    if (rawByName != null) {
      return rawByName;
    }
    // The static map is keyed by canonical key, so both forms are tried there too.
    PotionEffectType fallback = STATIC_EFFECTS.get(aliased);
    return fallback != null ? fallback : STATIC_EFFECTS.get(normalized);
  }

  /** Wildcard / per-effect grant check using the canonical key and legacy name. */
  static boolean hasEffectPermission(CommandSender sender, PotionEffectType type) {
    // The wildcard is checked first, then the node for the canonical key, then the node for the
    // lowercased legacy name, so either spelling of a node grants the effect.
    if (sender.hasPermission("allium.potions.*")) {
      return true;
    }
    String key = canonicalKey(type);
    if (sender.hasPermission("allium.potions." + key)) {
      return true;
    }
    String legacy = legacyName(type);
    return legacy != null && sender.hasPermission("allium.potions." + legacy.toLowerCase(Locale.ROOT));
  }

  /**
   * Effects this sender may apply, as canonical keys. Registered types are
   * enumerated; if none are registered, the static-field map is used instead.
   */
  static Set<String> allowedEffectKeys(CommandSender sender) {
    // TreeSet removes duplicates and sorts keys alphabetically for the listing message and for
    // completion.
    Set<String> out = new TreeSet<>();
    boolean anyRegistered = false;
    // Null entries from values() are skipped and do not count as registered.
    for (PotionEffectType type : PotionEffectType.values()) {
      if (type == null) {
        continue;
      }
      anyRegistered = true;
      if (hasEffectPermission(sender, type)) {
        out.add(canonicalKey(type));
      }
    }
    // The reflected static map is used only when values() returned no non-null type.
    if (!anyRegistered) {
      for (Map.Entry<String, PotionEffectType> entry : STATIC_EFFECTS.entrySet()) {
        if (hasEffectPermission(sender, entry.getValue())) {
          out.add(entry.getKey());
        }
      }
    }
    return out;
  }

  /** Lowercase canonical key (e.g. {@code speed}) with a legacy-name fallback. */
  static String canonicalKey(PotionEffectType type) {
    // Returns just the key part without the namespace, so minecraft:speed gives "speed".
    try {
      var key = type.getKey();
      if (key != null && !key.getKey().isEmpty()) {
        return key.getKey().toLowerCase(Locale.ROOT);
      }
    } catch (RuntimeException ignored) {
      // Fall back to the legacy name.
    }
    String legacy = legacyName(type);
    // "unknown" when neither the key nor the legacy name can be read, so callers always get a
    // non-null string.
    return legacy == null ? "unknown" : legacy.toLowerCase(Locale.ROOT);
  }

  @Nullable
  @SuppressWarnings("deprecation")
  private static String legacyName(PotionEffectType type) {
    try {
      // The legacy name accessor is deprecated; failures become null so callers can fall back.
      return type.getName();
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  private static boolean isInstant(PotionEffectType type) {
    try {
      // If isInstant throws, only HEAL, HARM and SATURATION are treated as instant.
      return type.isInstant();
    } catch (RuntimeException ignored) {
      return type == PotionEffectType.HEAL || type == PotionEffectType.HARM
          || type == PotionEffectType.SATURATION;
    }
  }

  @Nullable
  private static Integer parseInt(String raw, int min, int max) {
    try {
      // The range is inclusive; non-numeric or out-of-range input gives null, never an exception.
      int v = Integer.parseInt(raw);
      return v >= min && v <= max ? v : null;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /** {@code -1}/inf/infinite for infinite, otherwise seconds bounded to MAX_DURATION_SECONDS, else null. */
  @Nullable
  private static Integer parseDurationTicks(String raw) {
    String lower = raw.toLowerCase(Locale.ROOT);
    // The infinite sentinel is returned as -1 ticks and is never multiplied.
    if ("-1".equals(lower) || "inf".equals(lower) || "infinite".equals(lower)) {
      return -1;
    }
    Integer seconds = parseInt(raw, 0, MAX_DURATION_SECONDS);
    // Seconds become ticks at 20 per second: 300 gives 6000, and at most 20,000,000, with no
    // overflow.
    return seconds == null ? null : seconds * 20;
  }

  @Nullable
  private static Boolean parseBool(String raw) {
    // Case-insensitive; any spelling not listed gives null, which execute reports as invalid.
    return switch (raw.toLowerCase(Locale.ROOT)) {
      case "true", "yes", "on", "1" -> Boolean.TRUE;
      case "false", "no", "off", "0" -> Boolean.FALSE;
      default -> null;
    };
  }

  /** {@code #RRGGBB} or a {@link DyeColor} name (grey/silver accepted), else null. */
  @Nullable
  static Color parseColor(String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    String trimmed = raw.trim();
    if (trimmed.startsWith("#")) {
      String hex = trimmed.substring(1);
      // Needs exactly six hex digits; "#ff0000" becomes 0xFF0000, while three-digit shorthand
      // gives null.
      if (!hex.matches("[0-9a-fA-F]{6}")) {
        return null;
      }
      return Color.fromRGB(Integer.parseInt(hex, 16));
    }
    // Hyphens become underscores before the spelling mapping, so "light-grey" becomes LIGHT_GREY
    // and then LIGHT_GRAY.
    String upper = trimmed.toUpperCase(Locale.ROOT).replace('-', '_');
    if ("GREY".equals(upper)) {
      upper = "GRAY";
    } else if ("LIGHT_GREY".equals(upper) || "SILVER".equals(upper)) {
      upper = "LIGHT_GRAY";
    }
    try {
      // Uses the dye's firework color; unknown names give null.
      return DyeColor.valueOf(upper).getFireworkColor();
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }
}
