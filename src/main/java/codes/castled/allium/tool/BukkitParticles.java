package codes.castled.allium.tool;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Particle;

/**
 * Resolves a vanilla particle id to a Bukkit {@link Particle}. An optional {@code minecraft:}
 * prefix is accepted, and only particles without a data type are returned, so they can be
 * emitted without a data argument.
 */
public final class BukkitParticles {

  private BukkitParticles() {
  }

  /**
   * Legacy enum name -> vanilla snake_case id, for the names that differ from the lowercased
   * enum name.
   */
  private static final Map<String, String> LEGACY_NAMES = Map.of(
      "ENCHANTMENT_TABLE", "enchant",
      "VILLAGER_HAPPY", "happy_villager",
      "VILLAGER_ANGRY", "angry_villager",
      "SPELL_WITCH", "witch",
      "SPELL_MOB", "entity_effect",
      "EXPLOSION_NORMAL", "poof",
      "SMOKE_NORMAL", "smoke",
      "FIREWORKS_SPARK", "firework",
      "TOTEM", "totem_of_undying",
      "WATER_SPLASH", "splash");

  /** Memoizes the resolution per normalized name. */
  private static final Map<String, Optional<Particle>> CACHE = new ConcurrentHashMap<>();

  /**
   * Resolves a no-data particle, or empty when unknown to this server build.
   */
  public static Optional<Particle> resolve(String vanillaName) {
    // Names are trimmed and lowercased with the root locale, so " Minecraft:Flame " and "flame"
    // share one cache entry.
    String name = vanillaName.trim().toLowerCase(Locale.ROOT);
    if (name.startsWith("minecraft:")) {
      name = name.substring("minecraft:".length());
    }
    // Misses are cached as empty too, so an unknown name is looked up by reflection only once per
    // normalized form.
    return CACHE.computeIfAbsent(name, BukkitParticles::find);
  }

  private static Optional<Particle> find(String name) {
    Object[] all;
    Method getKey;
    try {
      // values() is called reflectively, and any failure here makes every lookup resolve to empty
      // rather than throw.
      all = (Object[]) Particle.class.getMethod("values").invoke(null);
      getKey = null;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return Optional.empty();
    }
    try {
      // When getKey is absent, keys come only from the enum name and the rename table.
      getKey = Particle.class.getMethod("getKey");
    } catch (NoSuchMethodException ignored) {
      // no keys on this server: fall through to the rename table
    }

    for (Object value : all) {
      Particle particle = (Particle) value;
      String key = null;
      if (getKey != null) {
        try {
          Object namespaced = getKey.invoke(particle);
          // Only the "minecraft:" namespace is stripped, so a key in any other namespace keeps its
          // prefix and will not match a stripped input.
          key = namespaced == null ? null : namespaced.toString().replace("minecraft:", "");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
          key = null;
        }
      }
      if (key == null) {
        key = LEGACY_NAMES.getOrDefault(((Enum<?>) value).name(),
            ((Enum<?>) value).name().toLowerCase(Locale.ROOT));
      }
      // The first constant whose key matches decides the result; later constants with the same key
      // are never checked.
      if (key.equals(name)) {
        // A particle with a data payload cannot be emitted without one; treat it as unusable.
        return particle.getDataType() == Void.class ? Optional.of(particle) : Optional.empty();
      }
    }
    return Optional.empty();
  }
}
