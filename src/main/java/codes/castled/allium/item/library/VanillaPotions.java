package codes.castled.allium.item.library;

import java.util.Locale;
import java.util.Map;

/**
 * Maps an effect, duration and level to a vanilla potion key, including its {@code long_} and
 * {@code strong_} variants. Shapes that no vanilla potion has are refused with {@code null}.
 */
final class VanillaPotions {

  // potion -> normal seconds (-1 for instant), extended seconds, strong ticks (-1 for instant), strong level
  private static final Map<String, Potion> POTIONS = java.util.Map.ofEntries(
      java.util.Map.entry("night_vision", new Potion(180, 480, 0, 0)),
      java.util.Map.entry("invisibility", new Potion(180, 480, 0, 0)),
      java.util.Map.entry("leaping", new Potion(180, 480, 1800, 2)),
      java.util.Map.entry("fire_resistance", new Potion(180, 480, 0, 0)),
      java.util.Map.entry("swiftness", new Potion(180, 480, 1800, 2)),
      java.util.Map.entry("slowness", new Potion(90, 240, 400, 4)),
      java.util.Map.entry("turtle_master", new Potion(20, 40, 400, 2)),
      java.util.Map.entry("water_breathing", new Potion(180, 480, 0, 0)),
      java.util.Map.entry("healing", new Potion(-1, 0, -1, 2)),
      java.util.Map.entry("harming", new Potion(-1, 0, -1, 2)),
      java.util.Map.entry("poison", new Potion(45, 90, 432, 2)),
      java.util.Map.entry("regeneration", new Potion(45, 90, 450, 2)),
      java.util.Map.entry("strength", new Potion(180, 480, 1800, 2)),
      java.util.Map.entry("weakness", new Potion(90, 240, 0, 0)),
      java.util.Map.entry("luck", new Potion(300, 0, 0, 0)),
      java.util.Map.entry("slow_falling", new Potion(90, 240, 0, 0)),
      java.util.Map.entry("wind_charged", new Potion(180, 0, 0, 0)),
      java.util.Map.entry("weaving", new Potion(180, 0, 0, 0)),
      java.util.Map.entry("oozing", new Potion(180, 0, 0, 0)),
      java.util.Map.entry("infested", new Potion(180, 0, 0, 0)));

  /** Effect ids whose potion key differs from the effect name. */
  private static final Map<String, String> BY_EFFECT = Map.of(
      "speed", "swiftness",
      "jump_boost", "leaping",
      "instant_health", "healing",
      "instant_damage", "harming");

  private VanillaPotions() {
  }

  /** The canonical vanilla key for an effect id, or {@code null} if it is not a vanilla potion. */
  static String key(String id) {
    // Every "minecraft:" is removed, not only a leading prefix.
    String effect = id.toLowerCase(Locale.ROOT).replace("minecraft:", "");
    String key = BY_EFFECT.getOrDefault(effect, effect);
    // An alias maps to its potion key, so "speed" returns "swiftness".
    return POTIONS.containsKey(key) ? key : null;
  }

  /**
   * The vanilla potion key for a duration and level: the plain key, {@code long_} or {@code strong_},
   * or {@code null} if no vanilla potion matches. A duration of {@code 0} or less, or an instant
   * potion, matches any duration.
   */
  static String variant(String key, int seconds, int level, int factor) {
    Potion potion = POTIONS.get(key);
    if (potion == null) {
      return null;
    }
    // A level of 0 or less is treated as level 1.
    int lvl = Math.max(1, level);
    boolean instant = potion.normal() < 0;
    if (lvl == 1) {
      // A level-1 duration must equal the normal seconds or the extended seconds. With extended 0
      // there is no long_ variant. For example, swiftness at 480 s with factor 1 gives
      // "long_swiftness".
      if (!instant && seconds > 0 && seconds * factor != potion.normal()) {
        return potion.extended() > 0 && seconds * factor == potion.extended()
            ? "long_" + key : null;
      }
      return key;
    }
    // Potions with strongLevel 0 have no strong_ variant, so any level above 1 refuses them.
    if (lvl != potion.strongLevel()) {
      return null;
    }
    // The strong duration is compared in ticks at 20 per second. For example, slowness level 4 for
    // 20 s gives 400 ticks, which is "strong_slowness".
    if (!instant && seconds > 0 && seconds * factor * 20 != potion.strongTicks()) {
      return null;
    }
    return "strong_" + key;
  }

  /** Normal and extended seconds, strong duration in ticks, and the strong level. */
  private record Potion(int normal, int extended, int strongTicks, int strongLevel) {
  }
}
