/*
 * Holds the parsed random-teleport configuration as an immutable record. The compact constructor
 * fills blank location templates with "{world}", copies the collections into immutable ones, and
 * throws on any out-of-range value, so a built instance always satisfies these limits. `read`
 * turns a configuration section into this record, normalizing names, biomes and block patterns to
 * the forms the search compares against. `resolve` maps a requested or default name to a
 * configured `Area` or a bare world, and `cooldownFor` picks the shortest cooldown among the tiers
 * the player holds.
 */
package codes.castled.allium.rtp;

import codes.castled.allium.economy.Money;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * Parsed random-teleport module settings: available locations, the unsafe
 * blocks the destination gate refuses, biome exclusion, claim avoidance,
 * optional per-location cost, and per-tier cooldowns.
 */
public record RtpSettings(
        String defaultLocation,
        boolean perLocationPermission,
        int findAttempts,
        int cacheSize,
        double defaultMaxRange,
        Set<String> excludedBiomes,
        List<String> avoidBlocks,
        boolean avoidClaims,
        Set<String> disabledWorlds,
        @Nullable String disabledWorldRedirect,
        boolean firstJoin,
        String firstJoinLocation,
        Map<String, Area> locations,
        Money cost,
        /** Lowercased tier suffix to cooldown seconds. */
        Map<String, Long> cooldownTiers,
        boolean onDeath,
        String onDeathLocation,
        int biomeScan
) {

    /** Permission prefix for per-tier cooldowns; the suffix names the tier. */
    public static final String COOLDOWN_TIER_PERMISSION = "allium.rtp.cooldown.";

    /**
     * Rejects out-of-range limits, negative costs and malformed cooldown tiers
     * when the settings are built.
     */
    public RtpSettings {
        // A null or blank template becomes "{world}", which `resolve` replaces with the player's
        // current world.
        defaultLocation = defaultLocation != null && !defaultLocation.isBlank() ? defaultLocation : "{world}";
        firstJoinLocation = firstJoinLocation != null && !firstJoinLocation.isBlank() ? firstJoinLocation : "{world}";
        if (findAttempts < 1 || findAttempts > 200) {
            throw new IllegalArgumentException("find-attempts must be 1 to 200");
        }
        if (cacheSize < 0 || cacheSize > 20) {
            throw new IllegalArgumentException("cache-size must be 0 to 20");
        }
        if (!Double.isFinite(defaultMaxRange) || defaultMaxRange < 16D) {
            throw new IllegalArgumentException("default-max-range must be at least 16");
        }
        // These copies are immutable and independent of the caller's collections; `Set.copyOf` and
        // `Map.copyOf` throw on null elements, and `Set.copyOf` drops duplicates.
        excludedBiomes = Set.copyOf(excludedBiomes);
        avoidBlocks = List.copyOf(avoidBlocks);
        disabledWorlds = Set.copyOf(disabledWorlds);
        locations = Map.copyOf(locations);
        onDeathLocation = onDeathLocation != null && !onDeathLocation.isBlank() ? onDeathLocation : "{world}";
        // A cost is required; a free module uses a zero amount, which `read` produces from the
        // default "0".
        if (cost == null || cost.minor() < 0L) {
            throw new IllegalArgumentException("cost cannot be negative");
        }
        cooldownTiers = Map.copyOf(cooldownTiers);
        cooldownTiers.forEach((tier, seconds) -> {
            // Tier names must already be lowercase, which `read` ensures. The upper bound of
            // 2,592,000 seconds equals 30 days.
            if (!tier.matches("[a-z0-9_-]{1,32}") || seconds < 0L || seconds > 2_592_000L) {
                throw new IllegalArgumentException("invalid cooldown tier " + tier);
            }
        });
        if (biomeScan < 1 || biomeScan > 4096) {
            throw new IllegalArgumentException("biome-scan must be 1 to 4096");
        }
    }

    /** The area's own cost, or the module default. */
    public Money costOf(final Area area) {
        return area.cost() != null ? area.cost() : cost;
    }

    /**
     * The shortest cooldown among the tiers the player's permissions claim.
     *
     * @return seconds, or a negative number when no tier permission is held
     */
    public long cooldownFor(final Predicate<String> hasPermission) {
        // -1 means no tier yet. With tiers vip=60 and mvp=30 and both permissions held the result
        // is 30; a zero tier beats every other; with no tier permission held it stays -1.
        long best = -1L;
        for (final Map.Entry<String, Long> tier : cooldownTiers.entrySet()) {
            if (hasPermission.test(COOLDOWN_TIER_PERMISSION + tier.getKey())
                    && (best < 0L || tier.getValue() < best)) {
                best = tier.getValue();
            }
        }
        return best;
    }

    /**
     * Parses the module's configuration section. Validation is fail-fast: an
     * invalid value throws instead of being skipped.
     */
    public static RtpSettings read(final ConfigurationSection c) {
        final Map<String, Area> locations = new java.util.LinkedHashMap<>();
        final ConfigurationSection named = c.getConfigurationSection("locations");
        if (named != null) {
            for (final String name : named.getKeys(false)) {
                // Names are validated before being lowercased; two names that differ only in case
                // collide, and the later one replaces the earlier.
                if (!validName(name)) {
                    throw new IllegalArgumentException("invalid location name '" + name + "'");
                }
                final ConfigurationSection area = named.getConfigurationSection(name);
                if (area == null) {
                    throw new IllegalArgumentException("locations." + name + " must be a section");
                }
                locations.put(name.toLowerCase(java.util.Locale.ROOT), readArea(name, area));
            }
        }
        final Set<String> biomes = new java.util.LinkedHashSet<>();
        for (final String biome : c.getStringList("excluded-biomes")) {
            // Stored in the same form as `biomeKey` gives the search, so "minecraft:Plains" in the
            // config matches the computed key "plains".
            biomes.add(biomeKey(biome));
        }
        final List<String> avoid = new java.util.ArrayList<>();
        for (final String block : c.getStringList("avoid-blocks")) {
            // Uppercased here because `RtpGeometry.matches` uppercases only the material name, not
            // the patterns.
            avoid.add(block.trim().toUpperCase(java.util.Locale.ROOT));
        }
        final Set<String> disabled = new java.util.LinkedHashSet<>();
        for (final String world : c.getStringList("disabled-worlds")) {
            // Lowercased to match `disabled`, which lowercases the world it is asked about.
            disabled.add(world.toLowerCase(java.util.Locale.ROOT));
        }
        final String redirect = c.getString("disabled-world-redirect", "");
        final Map<String, Long> tiers = new java.util.LinkedHashMap<>();
        final ConfigurationSection tierSection = c.getConfigurationSection("cooldown-tiers");
        if (tierSection != null) {
            for (final String tier : tierSection.getKeys(false)) {
                // Strings and decimals are rejected, so "1.5" or "60s" stops loading instead of
                // being read as zero.
                if (!tierSection.isInt(tier) && !tierSection.isLong(tier)) {
                    throw new IllegalArgumentException("cooldown-tiers." + tier + " must be whole seconds");
                }
                tiers.put(tier.toLowerCase(java.util.Locale.ROOT), tierSection.getLong(tier));
            }
        }
        // A blank redirect is stored as null, meaning no redirect.
        return new RtpSettings(c.getString("default-location", "{world}"),
                c.getBoolean("per-location-permission", false),
                c.getInt("find-attempts", 24), c.getInt("cache-size", 3),
                c.getDouble("default-max-range", 5_000D), biomes, avoid,
                c.getBoolean("avoid-claims", true), disabled,
                redirect != null && !redirect.isBlank() ? redirect : null,
                c.getBoolean("first-join.enabled", false),
                c.getString("first-join.location", "{world}"), locations,
                money(c.getString("cost", "0"), "cost"),
                tiers,
                c.getBoolean("on-death.enabled", false),
                c.getString("on-death.location", "{world}"),
                c.getInt("biome-scan", 256));
    }

    /**
     * A null amount reads as zero; a parse failure is rethrown with the config key in the message.
     */
    static Money money(final String text, final String what) {
        try {
            return Money.parse(text == null ? "0" : text.trim(), false);
        } catch (final IllegalArgumentException | ArithmeticException invalid) {
            throw new IllegalArgumentException(what + " must be an amount like 25 or 12.50");
        }
    }

    private static Area readArea(final String name, final ConfigurationSection c) {
        final String world = c.getString("world", name);
        // The shape is case-insensitive and defaults to square; any other value throws.
        final String shape = c.getString("shape", "square").toUpperCase(java.util.Locale.ROOT);
        final Shape parsed;
        try {
            parsed = Shape.valueOf(shape);
        } catch (final IllegalArgumentException invalid) {
            throw new IllegalArgumentException("locations." + name + ".shape must be square or circle");
        }
        // Absent keys stay null, so the search falls back to the border center, the module's
        // default max range, and the world's own Y limits.
        return new Area(world,
                c.contains("center.x") ? c.getDouble("center.x") : null,
                c.contains("center.z") ? c.getDouble("center.z") : null,
                c.getDouble("min-range", 0), c.contains("max-range") ? c.getDouble("max-range") : null,
                parsed,
                c.contains("min-y") ? c.getInt("min-y") : null,
                c.contains("max-y") ? c.getInt("max-y") : null,
                c.contains("cost") ? money(c.getString("cost"), "locations." + name + ".cost") : null);
    }

    /** Location names are 1 to 64 letters, digits, '_', '.' or '-'. */
    public static boolean validName(final String name) {
        // Checked against the raw config key before it is lowercased.
        return name != null && name.matches("[A-Za-z0-9_.-]{1,64}");
    }

    /**
     * Normalizes a configured or admin-set biome to the lowercase key Paper's biome query returns,
     * so the filter compares like against like; accepts the minecraft: prefixed form players type.
     */
    public static String biomeKey(final String biome) {
        // For example, "  Minecraft:Plains " becomes "plains".
        final String key = biome.trim().toLowerCase(java.util.Locale.ROOT);
        return key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
    }

    /** Resolves a requested location name to a configured area or a plain world. */
    public Optional<Resolved> resolve(@Nullable final String requested, final String currentWorld,
            final Predicate<String> worldExists) {
        // With the default "{world}" and a player in "survival", the name is "survival".
        // Configured areas are found by lowercase name; otherwise an existing world of that exact
        // name gets a default area.
        final String name = (requested == null ? defaultLocation : requested)
                .replace("{world}", currentWorld);
        final Area named = locations.get(name.toLowerCase(java.util.Locale.ROOT));
        if (named != null) {
            return Optional.of(new Resolved(name.toLowerCase(java.util.Locale.ROOT), named));
        }
        if (worldExists.test(name)) {
            return Optional.of(new Resolved(name, Area.of(name)));
        }
        return Optional.empty();
    }

    public boolean disabled(final String world) {
        return disabledWorlds.contains(world.toLowerCase(java.util.Locale.ROOT));
    }

    @Nullable
    public String disabledWorldRedirect() {
        return disabledWorldRedirect;
    }

    /** A named place players random-teleport to. */
    public record Area(
            String world,
            @Nullable Double centerX,
            @Nullable Double centerZ,
            double minRange,
            @Nullable Double maxRange,
            Shape shape,
            @Nullable Integer minY,
            @Nullable Integer maxY,
            @Nullable Money cost
    ) {
        /**
         * Ranges must be non-negative and finite, and max-range strictly above min-range; each
         * center coordinate is checked only when set, since `&&` binds tighter than `||`.
         */
        public Area {
            if (world == null || world.isBlank()) {
                throw new IllegalArgumentException("a location needs a world");
            }
            if (!Double.isFinite(minRange) || minRange < 0D) {
                throw new IllegalArgumentException("min-range must be 0 or more");
            }
            if (maxRange != null && (!Double.isFinite(maxRange) || maxRange <= minRange)) {
                throw new IllegalArgumentException("max-range must be larger than min-range");
            }
            if (minY != null && maxY != null && maxY <= minY) {
                throw new IllegalArgumentException("max-y must be above min-y");
            }
            if (centerX != null && !Double.isFinite(centerX) || centerZ != null && !Double.isFinite(centerZ)) {
                throw new IllegalArgumentException("center must be finite");
            }
            if (cost != null && cost.minor() < 0L) {
                throw new IllegalArgumentException("cost cannot be negative");
            }
        }

        /** The default area for a world a location name points at. */
        static Area of(final String world) {
            // A square from 0 up to the module's default range around the border center, using the
            // world's full height.
            return new Area(world, null, null, 0, null,
                    Shape.SQUARE, null, null, null);
        }
    }

    public enum Shape {
        SQUARE, CIRCLE
    }

    /** The area a name resolved to, plus that name. */
    public record Resolved(String name, Area area) {
    }
}
