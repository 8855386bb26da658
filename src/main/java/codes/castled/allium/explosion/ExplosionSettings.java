/*
 * Turns the sections of explosions.yml into one immutable settings value, in which each invalid
 * entry is reported through the warn callback and replaced by a default instead of failing. The
 * read method walks the regeneration section for the per-cause and per-command switches, the
 * timing and rate, the disabled worlds, the ignored blocks and the block limit, then reads the
 * fireball, explode and antioch keys from the root section. The record's accessors and helpers
 * (regenerates, worldEnabled, blocksPerTick) are then queried against the values it built.
 */
package codes.castled.allium.explosion;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The explosion settings read from {@code explosions.yml}.
 *
 * @param sources  whether each cause of explosion is restored
 * @param commands whether the blocks each command breaks are restored
 * @param blocksPerSecond the restore rate
 * @param disabledWorlds worlds where nothing is restored, lower-cased
 */
public record ExplosionSettings(
        Map<Source, Boolean> sources,
        Map<Explosive, Boolean> commands,
        long delayTicks,
        double blocksPerSecond,
        boolean effects,
        Set<String> disabledWorlds,
        boolean skipClaims,
        Set<Material> ignored,
        int maxBlocks,
        boolean protectHanging,
        double fireballMaxSpeed,
        int explodeMinPower,
        int explodeMaxPower,
        int explodeDefaultPower,
        boolean explodeIncendiary,
        boolean antiochAnnounce) {

  /**
   * Where an explosion can come from. Each key is a
   * {@code regeneration.sources} setting.
   */
  public enum Source {
    /**
     * Only CREEPER and GHAST_FIREBALL are restored when the sources section or their key is
     * absent; every other cause starts off.
     */
    CREEPER("creeper", true), GHAST_FIREBALL("ghast-fireball", true), WITHER("wither", false),
    TNT("tnt", false), END_CRYSTAL("end-crystal", false), BLOCK("block", false), OTHER("other", false);

    private final String key;
    /**
     * Used by read as the fallback for a missing sources section or a missing key.
     */
    private final boolean byDefault;

    Source(String key, boolean byDefault) {
      this.key = key;
      this.byDefault = byDefault;
    }

    public String key() { return key; }
  }

  /**
   * The explosive commands, split by whether each breaks blocks; only
   * those that do have a {@code regeneration.commands} switch.
   */
  public enum Explosive {
    /**
     * The last three never break blocks, so they never get an entry in the commands map.
     */
    ANTIOCH("antioch", true), FIREBALL("fireball", true), EXPLODE("explode", true),
    NUKE("nuke", false), BEEZOOKA("beezooka", false), KITTYCANNON("kittycannon", false);

    private final String key;
    private final boolean regenerates;

    Explosive(String key, boolean regenerates) {
      this.key = key;
      this.regenerates = regenerates;
    }

    public String key() { return key; }

    public boolean regenerates() { return regenerates; }

    /**
     * Exact, case-sensitive match on the key; an unknown key gives null, which read treats the
     * same as a command that has no switch.
     */
    public static Explosive of(String key) {
      for (Explosive explosive : values()) {
        if (explosive.key.equals(key)) return explosive;
      }
      return null;
    }
  }

  /** The highest power {@code explode.max-power} may be set to. */
  public static final int MAX_POWER = 127;

  /**
   * EnumSet.copyOf throws on an empty collection that is not already an EnumSet, so an empty
   * ignored set is replaced by Set.of() first; the EnumMap copies need no such check because read
   * always passes EnumMaps.
   */
  public ExplosionSettings {
    sources = Collections.unmodifiableMap(new EnumMap<>(sources));
    commands = Collections.unmodifiableMap(new EnumMap<>(commands));
    disabledWorlds = Set.copyOf(disabledWorlds);
    ignored = ignored.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(ignored));
  }

  /**
   * A source missing from the map counts as not restored.
   */
  public boolean regenerates(Source source) { return sources.getOrDefault(source, false); }

  /**
   * Both must hold, so NUKE and the other non-breaking commands answer false whatever the map
   * holds.
   */
  public boolean regenerates(Explosive explosive) {
    return explosive.regenerates() && commands.getOrDefault(explosive, false);
  }

  /**
   * Lower-cases the lookup to match how read stored the names, so "World_Nether" and
   * "world_nether" both hit the same entry.
   */
  public boolean worldEnabled(String world) {
    return !disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
  }

  /** Blocks restored per tick; a config can express less than one per tick. */
  public double blocksPerTick() { return blocksPerSecond / 20.0; }

  /**
   * Read {@code explosions.yml}. Nothing is thrown: an invalid value is
   * reported through {@code warn} and replaced by its default.
   */
  public static ExplosionSettings read(ConfigurationSection root, Consumer<String> warn) {
    ConfigurationSection regeneration = root.getConfigurationSection("regeneration");
    // Creating the section means every later lookup on it returns its default instead of needing a
    // null check.
    if (regeneration == null) regeneration = root.createSection("regeneration");

    var sources = new EnumMap<Source, Boolean>(Source.class);
    ConfigurationSection byCause = regeneration.getConfigurationSection("sources");
    for (Source source : Source.values()) {
      sources.put(source, byCause == null ? source.byDefault : byCause.getBoolean(source.key, source.byDefault));
    }
    // Unknown source keys are reported, not ignored.
    if (byCause != null) {
      for (String key : byCause.getKeys(false)) {
        if (Arrays.stream(Source.values()).noneMatch(source -> source.key.equals(key))) {
          warn.accept("explosions.yml: regeneration.sources." + key
              + " is not an explosion source; known: "
              + String.join(", ", Arrays.stream(Source.values()).map(Source::key).toList()) + ".");
        }
      }
    }

    var commands = new EnumMap<Explosive, Boolean>(Explosive.class);
    ConfigurationSection byCommand = regeneration.getConfigurationSection("commands");
    for (Explosive explosive : Explosive.values()) {
      if (explosive.regenerates) {
        // With no commands section all three breaking commands are on; a missing key inside the
        // section also defaults to true.
        commands.put(explosive, byCommand == null || byCommand.getBoolean(explosive.key, true));
      }
    }
    if (byCommand != null) {
      for (String key : byCommand.getKeys(false)) {
        Explosive known = Explosive.of(key);
        // Keys naming a known but non-breaking command, such as nuke, get this warning as well.
        if (known == null || !known.regenerates) {
          warn.accept("explosions.yml: regeneration.commands." + key
              + " has no switch; only antioch, fireball and explode break blocks.");
        }
      }
    }

    double delay = regeneration.getDouble("delay-seconds", 5);
    // The check also catches NaN and infinity; the value kept here is in seconds and becomes ticks
    // at the end, e.g. 2.53 s gives round(50.6) = 51 ticks.
    if (!Double.isFinite(delay) || delay < 0 || delay > 3_600) {
      warn.accept("explosions.yml: regeneration.delay-seconds must be 0 to 3600; using 5.");
      delay = 5;
    }
    double speed = regeneration.getDouble("blocks-per-second", 40);
    // The lower bound of 1 keeps blocksPerTick at or above 0.05; the default 40 gives 2.0 blocks
    // per tick.
    if (!Double.isFinite(speed) || speed < 1 || speed > 20_000) {
      warn.accept("explosions.yml: regeneration.blocks-per-second must be 1 to 20000; using 40.");
      speed = 40;
    }

    var disabledWorlds = new LinkedHashSet<String>();
    for (String world : regeneration.getStringList("disabled-worlds")) {
      // Names are trimmed and lower-cased and blanks are skipped, so "World" and "world " collapse
      // into one entry of the set.
      if (world != null && !world.isBlank()) disabledWorlds.add(world.trim().toLowerCase(Locale.ROOT));
    }
    var ignored = EnumSet.noneOf(Material.class);
    for (String name : regeneration.getStringList("ignored-blocks")) {
      Material material = name == null ? null : Material.matchMaterial(name.trim());
      // A null list entry is reported with the text 'null'; names that match an item-only material
      // are rejected along with unknown ones.
      if (material == null || !material.isBlock()) {
        warn.accept("explosions.yml: regeneration.ignored-blocks entry '" + name + "' names no block.");
        continue;
      }
      ignored.add(material);
    }

    int maxBlocks = regeneration.getInt("max-blocks", 10_000);
    if (maxBlocks < 1 || maxBlocks > 200_000) {
      warn.accept("explosions.yml: regeneration.max-blocks must be 1 to 200000; using 10000.");
      maxBlocks = 10_000;
    }
    double fireballSpeed = root.getDouble("fireball.max-speed", 8);
    if (!Double.isFinite(fireballSpeed) || fireballSpeed < 0 || fireballSpeed > 100) {
      warn.accept("explosions.yml: fireball.max-speed must be 0 to 100; using 8.");
      fireballSpeed = 8;
    }

    int minPower = root.getInt("explode.min-power", 1);
    int maxPower = root.getInt("explode.max-power", 10);
    int defaultPower = root.getInt("explode.default-power", 2);
    // A bad bound resets both bounds together: min 5 with max 3 becomes 1 to 10.
    if (minPower < 1 || maxPower > MAX_POWER || minPower > maxPower) {
      warn.accept("explosions.yml: explode needs 1 <= min-power <= max-power <= " + MAX_POWER + "; using 1 to 10.");
      minPower = 1;
      maxPower = 10;
    }
    // The default is checked against the bounds as they stand after any reset above.
    if (defaultPower < minPower || defaultPower > maxPower) {
      warn.accept("explosions.yml: explode.default-power must be between min-power and max-power; using "
          + Math.min(maxPower, Math.max(minPower, 2)) + ".");
      // Clamps 2 into the range: bounds 4 to 10 give 4, bounds 1 to 1 give 1.
      defaultPower = Math.min(maxPower, Math.max(minPower, 2));
    }

    // The delay is handed over in ticks, while the speed stays in blocks per second.
    return new ExplosionSettings(sources, commands, Math.round(delay * 20), speed,
        regeneration.getBoolean("effects", true), disabledWorlds,
        regeneration.getBoolean("skip-claims", true), ignored, maxBlocks,
        regeneration.getBoolean("protect-hanging", true), fireballSpeed, minPower, maxPower,
        defaultPower, root.getBoolean("explode.incendiary", true),
        root.getBoolean("antioch.announce", true));
  }
}
