package codes.castled.allium.worth;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * The parsed, immutable view of worth.yml: plain per-item worth, the sale
 * multiplier tiers, and the sale behavior flags.
 *
 * <p>Reads take plain ConfigurationSections, items-module aliases plug in as
 * a resolver function, and warnings go to a consumer.
 */
public record WorthSettings(
        Map<String, BigDecimal> prices,
        Map<String, BigDecimal> multipliers,
        boolean allowNamedItems,
        Set<String> tradeInStacks,
        int confirmBulkSeconds,
        boolean allowCreative
) {
    /** Permission-node prefix of every non-default multiplier tier. */
    public static final String MULTIPLIER_PERMISSION = "allium.sell.multiplier.";

    /** The highest accepted item price. */
    public static final BigDecimal MAX_PRICE = BigDecimal.valueOf(1_000_000_000L);

    public WorthSettings(Map<String, BigDecimal> prices, Map<String, BigDecimal> multipliers,
            boolean allowNamedItems, Set<String> tradeInStacks, int confirmBulkSeconds, boolean allowCreative) {
        // Copies make the record immutable. Map.copyOf and Set.copyOf also reject null keys and
        // values.
        prices = Map.copyOf(prices);
        multipliers = Map.copyOf(multipliers);
        tradeInStacks = Set.copyOf(tradeInStacks);
        // 0 to 300 is inclusive; reading defaults to 15 when the key is absent.
        if (confirmBulkSeconds < 0 || confirmBulkSeconds > 300) {
            throw new IllegalArgumentException("confirm-bulk-seconds must be 0 to 300");
        }
        // The check runs on the copied map, so later changes by the caller cannot bypass it.
        for (Map.Entry<String, BigDecimal> multiplier : multipliers.entrySet()) {
            if (multiplier.getValue().signum() < 0
                    || multiplier.getValue().compareTo(BigDecimal.valueOf(1_000)) > 0) {
                throw new IllegalArgumentException("multiplier " + multiplier.getKey() + " must be 0 to 1000");
            }
        }
        this.prices = prices;
        this.multipliers = multipliers;
        this.allowNamedItems = allowNamedItems;
        this.tradeInStacks = tradeInStacks;
        this.confirmBulkSeconds = confirmBulkSeconds;
        this.allowCreative = allowCreative;
    }

    /** The lenient lookup key: lower case, without the minecraft: namespace and underscores. */
    public static String key(String name) {
        // For example " minecraft:Oak_Log" becomes "oaklog". The namespace is stripped only after
        // lowercasing, so any case of it matches.
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
        return key.replace("_", "");
    }

    public static String key(Material material) {
        return key(material.name());
    }

    /**
     * Reads a worth.yml section. Names that neither name a Material (nor a
     * items-module alias via the resolver) are warned about and ignored.
     */
    public static WorthSettings read(ConfigurationSection c, Function<String, @Nullable Material> alias,
            Consumer<String> warn) {
        Map<String, Material> materials = new LinkedHashMap<>();
        for (Material material : Material.values()) {
            // Two materials with the same key would leave the later one in the map.
            if (!material.name().startsWith("LEGACY_")) materials.put(key(material), material);
        }

        Map<String, BigDecimal> prices = new LinkedHashMap<>();
        ConfigurationSection worth = c.getConfigurationSection("worth");
        if (worth != null) {
            for (String name : worth.getKeys(false)) {
                Material material = materials.get(key(name));
                if (material == null) material = alias.apply(name);
                if (material == null) {
                    warn.accept("worth.yml names no item '" + name + "'; it is ignored");
                    continue;
                }
                // A section value gives its single entry, otherwise its "*" entry.
                Object raw = worth.get(name);
                if (raw instanceof ConfigurationSection section) {
                    Set<String> sectionKeys = section.getKeys(false);
                    // A one-key section uses that key's value whatever it is named. Otherwise "*"
                    // is used, and when "*" is missing the entry is skipped without a warning.
                    raw = sectionKeys.size() == 1 ? section.get(sectionKeys.iterator().next()) : section.get("*");
                    if (raw == null) continue;
                }
                BigDecimal price = price(raw, name, warn);
                // Prices are keyed by the material's key, so when two names resolve to the same
                // material the later entry wins.
                if (price != null) prices.put(key(material), price);
            }
        }

        Map<String, BigDecimal> multipliers = new LinkedHashMap<>();
        ConfigurationSection tiers = c.getConfigurationSection("multipliers");
        if (tiers != null) {
            for (String tier : tiers.getKeys(false)) {
                BigDecimal value = price(tiers.get(tier), "multipliers." + tier, warn);
                // Tier names are lowercased, so their permission nodes are lowercase too.
                if (value != null) multipliers.put(tier.toLowerCase(Locale.ROOT), value);
            }
        }

        Set<String> stacks = new LinkedHashSet<>();
        for (String name : c.getStringList("trade-in-stacks")) stacks.add(key(name));

        // The constructor may still throw IllegalArgumentException for an out-of-range
        // confirm-bulk-seconds or multiplier.
        return new WorthSettings(prices, multipliers, c.getBoolean("allow-named-items", false), stacks,
                c.getInt("confirm-bulk-seconds", 15), c.getBoolean("allow-creative", false));
    }

    /**
     * A whole or decimal number rounded to cent precision. A negative number
     * becomes -1 (worthless); non-numbers and prices above MAX_PRICE are ignored.
     */
    @Nullable
    private static BigDecimal price(Object raw, String name, Consumer<String> warn) {
        try {
            BigDecimal value = new BigDecimal(String.valueOf(raw).trim());
            // Any negative number is stored as -1 without a warning. price(Material) treats it as
            // worthless.
            if (value.signum() < 0) return BigDecimal.ONE.negate();
            if (value.compareTo(MAX_PRICE) > 0) {
                warn.accept("worth.yml " + name + " " + raw + " is above the highest price, "
                        + MAX_PRICE.toPlainString() + "; it is ignored");
                return null;
            }
            // For example 2.345 becomes 2.35 with a warning, while 2.5 is kept silently.
            BigDecimal cents = value.setScale(2, RoundingMode.HALF_UP);
            if (cents.compareTo(value) != 0) warn.accept("worth.yml " + name + " " + raw + " is rounded to " + cents);
            return cents;
        } catch (NumberFormatException invalid) {
            warn.accept("worth.yml " + name + " is not a number ('" + raw + "'); it is ignored");
            return null;
        }
    }

    /** Worth of one of this item, empty when unregistered or worthless. */
    public Optional<BigDecimal> price(Material material) {
        BigDecimal price = prices.get(key(material));
        return price == null || price.signum() < 0 ? Optional.empty() : Optional.of(price);
    }

    /** True for items that must be sold one full stack at a time. */
    public boolean stacksOnly(Material material) {
        return tradeInStacks.contains(key(material));
    }

    /**
     * The multiplier a player earns: the highest of the "default" tier and
     * every tier whose permission node the player holds — tiers never stack.
     */
    public BigDecimal multiplier(Predicate<String> hasPermission) {
        // When no default tier exists the base is 1. A tier at or below the base never applies.
        BigDecimal best = multipliers.getOrDefault("default", BigDecimal.ONE);
        for (Map.Entry<String, BigDecimal> tier : multipliers.entrySet()) {
            if (!tier.getKey().equals("default")
                    && hasPermission.test(MULTIPLIER_PERMISSION + tier.getKey())
                    && tier.getValue().compareTo(best) > 0) {
                best = tier.getValue();
            }
        }
        return best;
    }
}
