/*
 * Turns textual potion, effect and color settings into changes on Bukkit item meta. It works
 * across server versions by probing methods and fields reflectively and falling back to older
 * APIs. legacyEffect parses a colon-separated effect: it first tries a matching vanilla base
 * potion through VanillaPotions, otherwise it uses a water base with custom effects and a
 * generated name. basePotion, effect, color and nameFromEffects each set one field. Naming goes
 * through name and nameForEffect, which try setCustomPotionName, then an Adventure Component
 * setter, then a direct write to a displayName field. Invalid input is reported by throwing
 * ItemBuildException.
 */
package codes.castled.allium.item.library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/** Applies potion, effect and color fields to item meta, using reflection where the API differs between versions. */
public final class PotionAdapter {
    /**
     * Modern potion ids mapped to older PotionType enum names, so potionType can match them on
     * servers that only have the old names.
     */
    private static final Map<String, String> LEGACY_NAMES = Map.of(
            "swiftness", "SPEED",
            "leaping", "JUMP",
            "healing", "INSTANT_HEAL",
            "harming", "INSTANT_DAMAGE",
            "regeneration", "REGEN");

    private PotionAdapter() {
    }

    /**
     * raw is <effect>:<seconds>:<level>[:<particles>[:<icon>]]. Seconds of 0 or -1 mean the
     * default duration, and level is one-based. Example: "regen:45:1" on a potion becomes
     * regeneration. If VanillaPotions returns a variant that tryBase can set, that base potion is
     * used and nothing else is added.
     */
    public static void legacyEffect(ItemMeta meta, String raw, Material carrier) {
        if (!(meta instanceof PotionMeta potion)) throw new ItemBuildException("legacy effects need a potion or tipped arrow");
        String[] parts = raw.split(":");
        String id = parts[0].toLowerCase(Locale.ROOT);
        // Older effect spellings are mapped to current registry keys; unknown ids pass through
        // unchanged.
        id = switch (id) {
            case "speed" -> "speed";
            case "jump", "jump_boost" -> "jump_boost";
            case "instant_heal", "heal" -> "instant_health";
            case "instant_damage", "harm" -> "instant_damage";
            case "regen" -> "regeneration";
            case "slow" -> "slowness";
            case "increase_damage" -> "strength";
            default -> id;
        };
        int seconds = number(parts[1], "effect seconds", -1, 24 * 3600);
        int level = number(parts[2], "effect level", 0, 255);
        // Particles and icon default to shown when their parts are omitted.
        boolean particles = parts.length < 4 || bool(parts[3]);
        boolean icon = parts.length < 5 || bool(parts[4]);
        String vanilla = VanillaPotions.key(id);
        // The vanilla route is tried only when both particles and icon are shown, since a base
        // potion carries no such flags.
        if (vanilla != null && particles && icon) {
            // Prefer a matching vanilla base potion over a custom effect.
            String variant = VanillaPotions.variant(vanilla, seconds, level, factor(carrier));
            if (variant != null && tryBase(meta, variant)) return;
        }
        // Custom effects sit on a plain water base, which replaces any base already on the meta.
        basePotion(meta, "water");
        if (id.equals("turtle_master")) {
            // Turtle master is built from slowness and resistance, with amplifiers passed as-is: 3
            // and 2 for level 1 or below, 5 and 3 for level 2 or higher. With no positive duration
            // it lasts 20 seconds, scaled by the carrier.
            addLegacy(potion, "slowness", duration(seconds > 0 ? seconds : 20, carrier), level >= 2 ? 5 : 3, particles, icon);
            addLegacy(potion, "resistance", duration(seconds > 0 ? seconds : 20, carrier), level >= 2 ? 3 : 2, particles, icon);
            name(meta, "turtle_master", carrier);
            return;
        }
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(id));
        if (type == null) throw new ItemBuildException("unsupported potion effect: " + id);
        // Positive seconds are scaled by the carrier. Otherwise instant effects get one tick and
        // the rest get their default duration, unscaled: poison with seconds 0 on a tipped arrow
        // gives 45*20 = 900 ticks. Levels 0 and 1 both give amplifier 0.
        int ticks = seconds > 0 ? duration(seconds, carrier) : type.isInstant() ? 1 : defaults(id) * 20;
        potion.addCustomEffect(new PotionEffect(type, ticks, Math.max(0, level - 1), false, particles, icon), true);
        nameForEffect(meta, id, carrier);
    }

    /**
     * Carrier multiplier passed to VanillaPotions.variant, the same factor that duration applies.
     */
    private static int factor(Material carrier) {
        return carrier == Material.TIPPED_ARROW ? 8 : carrier == Material.LINGERING_POTION ? 4 : 1;
    }

    /**
     * Turns a base the server rejects into false, so legacyEffect falls back to custom effects.
     */
    private static boolean tryBase(ItemMeta meta, String variant) {
        try {
            basePotion(meta, variant);
            return true;
        } catch (ItemBuildException | IllegalArgumentException missing) {
            return false;
        }
    }

    /** Names the item after a vanilla potion key unless it already has a display name; returns whether it did. */
    static boolean name(ItemMeta meta, String key, Material carrier) {
        if (meta.hasDisplayName()) return false; // an author's own name always wins
        try {
            // Looked up reflectively because the method exists only on some API versions.
            Method custom = meta.getClass().getMethod("setCustomPotionName", String.class);
            custom.invoke(meta, key);
            return true;
        } catch (NoSuchMethodException olderServer) {
            // Without setCustomPotionName, use the vanilla translation key as the display name.
            return displayName(meta, "item.minecraft." + carrierKey(carrier) + ".effect." + key, true);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Any other reflective failure leaves the item unnamed.
            return false;
        }
    }

    /**
     * Effects with a vanilla key get the vanilla potion name. Other effects get an English label
     * built by title-casing each underscore-separated word, e.g. "foo_bar" on a tipped arrow
     * becomes "Arrow of Foo Bar", unless a display name is already set.
     */
    private static void nameForEffect(ItemMeta meta, String id, Material carrier) {
        String vanilla = VanillaPotions.key(id);
        if (vanilla != null) {
            name(meta, vanilla, carrier);
        } else if (!meta.hasDisplayName()) {
            String start = switch (carrier) {
                case SPLASH_POTION -> "Splash Potion of ";
                case LINGERING_POTION -> "Lingering Potion of ";
                case TIPPED_ARROW -> "Arrow of ";
                default -> "Potion of ";
            };
            String prefix = start;
            String effectName = Arrays.stream(id.split("_")).filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                    .collect(Collectors.joining(" "));
            String label = prefix + effectName;
            // Fall back to the plain Bukkit setter when the name can't be set reflectively.
            if (!displayName(meta, label, false)) meta.setDisplayName(label);
        }
    }

    /**
     * Returns true once a name is set. It first tries an Adventure displayName(Component) setter,
     * building a text or translatable component with italics off. If there is no such setter, it
     * walks up the class chain for a String field named displayName and stores a JSON text
     * component there. If a Component setter exists but fails, it returns false without trying the
     * field.
     */
    private static boolean displayName(ItemMeta meta, String label, boolean translated) {
        // Find the Adventure displayName(Component) setter by name, without linking against Adventure.
        for (Method m : meta.getClass().getMethods()) {
            if (m.getName().equals("displayName") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].getName().equals("net.kyori.adventure.text.Component")) {
                try {
                    Class<?> component = m.getParameterTypes()[0];
                    Class<?> decoration = Class.forName("net.kyori.adventure.text.format.TextDecoration",
                            false, component.getClassLoader());
                    Object text = component.getMethod(translated ? "translatable" : "text", String.class)
                            .invoke(null, label);
                    // Item display names render italic by default; turn that off.
                    Object italic = decoration.getField("ITALIC").get(null);
                    text = component.getMethod("decoration", decoration, boolean.class)
                            .invoke(text, italic, false);
                    m.invoke(meta, text);
                    return true;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    return false;
                }
            }
        }
        // No Adventure setter: write the JSON name into the meta's displayName field directly.
        Class<?> type = meta.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("displayName");
                // A non-String field holds an unknown storage format, so the name is not written.
                if (field.getType() != String.class) return false;
                field.setAccessible(true);
                field.set(meta, "{\"" + (translated ? "translate" : "text") + "\":\"" + label
                        + "\",\"italic\":false}");
                return true;
            } catch (NoSuchFieldException missing) {
                // The field may be declared on a superclass of the runtime meta class.
                type = type.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException unsupported) {
                return false;
            }
        }
        return false;
    }

    /**
     * Carrier segment of the translation key used when naming by translation, e.g.
     * item.minecraft.tipped_arrow.effect.<key>.
     */
    private static String carrierKey(Material carrier) {
        return switch (carrier) {
            case SPLASH_POTION -> "splash_potion";
            case LINGERING_POTION -> "lingering_potion";
            case TIPPED_ARROW -> "tipped_arrow";
            default -> "potion";
        };
    }

    /**
     * Here level is already a zero-based amplifier, unlike the one-based level in legacyEffect.
     * The true flag overwrites an existing effect of the same type.
     */
    private static void addLegacy(PotionMeta potion, String id, int ticks, int level, boolean particles, boolean icon) {
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(id));
        if (type == null) throw new ItemBuildException("Unsupported effect: " + id);
        potion.addCustomEffect(new PotionEffect(type, ticks, level, false, particles, icon), true);
    }

    /**
     * Default duration in seconds for an effect given no positive duration; unlisted effects get
     * 30.
     */
    private static int defaults(String id) {
        return switch (id) {
            case "speed", "strength", "jump_boost", "invisibility", "night_vision",
                    "fire_resistance", "water_breathing" -> 180;
            case "slowness", "weakness", "haste", "conduit_power" -> 90;
            case "mining_fatigue", "resistance", "luck", "slow_falling" -> 300;
            case "regeneration", "poison", "saturation" -> 45;
            case "wither" -> 7;
            case "nausea", "blindness" -> 15;
            case "absorption" -> 120;
            case "bad_omen", "hero_of_the_village" -> 60;
            case "glowing" -> 30;
            case "levitation", "darkness" -> 10;
            default -> 30;
        };
    }

    /**
     * Converts seconds to ticks (20 per second), then multiplies by 8 for tipped arrows and 4 for
     * lingering potions; e.g. 10 seconds on a lingering potion is 800 ticks.
     */
    private static int duration(int seconds, Material carrier) {
        return seconds * 20 * (carrier == Material.TIPPED_ARROW ? 8 : carrier == Material.LINGERING_POTION ? 4 : 1);
    }

    /**
     * Anything except false, 0, off or no (case-insensitive) counts as true, so an unrecognised
     * word means shown.
     */
    private static boolean bool(String value) {
        return !Set.of("false", "0", "off", "no").contains(value.toLowerCase(Locale.ROOT));
    }

    /** Sets a vanilla base potion (the {@code potion:} field). */
    public static void basePotion(ItemMeta meta, String raw) {
        if (!(meta instanceof PotionMeta potion)) {
            throw new ItemBuildException("potion: applies to potions and tipped arrows");
        }
        try {
            // Newer API: base potion is a PotionType.
            Method modern = PotionMeta.class.getMethod("setBasePotionType", PotionType.class);
            modern.invoke(potion, potionType(raw));
        } catch (NoSuchMethodException e) {
            // Older API: base potion is a PotionData plus extended/upgraded flags.
            legacyBase(potion, raw);
        } catch (ReflectiveOperationException e) {
            // Reflective failures other than a missing method, such as an invocation error, become
            // a build error.
            throw new ItemBuildException("could not set base potion " + raw + ": " + e.getMessage());
        }
    }

    @SuppressWarnings({"deprecation", "removal"}) // PotionData is the older API.
    private static void legacyBase(PotionMeta potion, String raw) {
        // Example: "minecraft:long_swiftness" becomes swiftness with extended set; potionType then
        // matches swiftness, or the older SPEED through LEGACY_NAMES.
        String id = raw.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // long_/strong_ prefixes become the extended/upgraded flags.
        boolean extended = id.startsWith("long_");
        boolean upgraded = id.startsWith("strong_");
        // Only the first prefix word is stripped.
        if (extended || upgraded) id = id.substring(id.indexOf('_') + 1);
        potion.setBasePotionData(new PotionData(potionType(id), extended, upgraded));
    }

    /** Adds a custom potion effect. */
    public static void effect(ItemMeta meta, String raw) {
        if (!(meta instanceof PotionMeta potion)) {
            throw new ItemBuildException("effect: applies to potions and tipped arrows");
        }
        String[] parts = raw.split(":");
        // Level defaults to 1 and seconds to 30. Unlike legacyEffect, durations are not scaled by
        // carrier, so "speed:2:10" gives amplifier 1 for 200 ticks.
        if (parts.length > 3) throw new ItemBuildException("effect: is <type>[:<level>[:<seconds>]]");
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT)));
        if (type == null) throw new ItemBuildException("unknown effect '" + parts[0] + "'");
        int level = parts.length > 1 ? number(parts[1], "effect level", 1, 255) : 1;
        int seconds = parts.length > 2 ? number(parts[2], "effect seconds", 1, 24 * 3600) : 30;
        // Amplifier is zero-based; duration is in ticks (20 per second).
        potion.addCustomEffect(new PotionEffect(type, seconds * 20, level - 1), true);
    }

    /** A potion of pure custom effects gets a readable name unless its author supplied one. */
    public static void nameFromEffects(ItemMeta meta, Material carrier) {
        // Runs only when the base is plain, so a potion with a real vanilla base keeps that
        // identity; the first custom effect decides the name.
        if (meta instanceof PotionMeta potion && potion.hasCustomEffects() && plainBase(potion)) {
            nameForEffect(meta, potion.getCustomEffects().get(0).getType().getKey().getKey(), carrier);
        }
    }

    /**
     * Uses getBasePotionType where present, otherwise the older PotionData. A null base counts as
     * plain; any other failure counts as not plain.
     */
    private static boolean plainBase(PotionMeta potion) {
        try {
            Object type = PotionMeta.class.getMethod("getBasePotionType").invoke(potion);
            return type == null || Set.of("WATER", "AWKWARD", "MUNDANE", "THICK", "UNCRAFTABLE")
                    .contains(((Enum<?>) type).name());
        } catch (NoSuchMethodException older) {
            @SuppressWarnings({"deprecation", "removal"}) PotionData data =
                    potion.getBasePotionData();
            return data == null || Set.of("WATER", "AWKWARD", "MUNDANE", "THICK", "UNCRAFTABLE")
                    .contains(data.getType().name());
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /** Colors a potion or tipped arrow, or dyes leather armor. */
    public static void color(ItemMeta meta, String raw) {
        // Accepts RRGGBB with or without a leading #; e.g. "#FF8000" parses to 0xFF8000.
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        if (!hex.matches("[0-9a-fA-F]{6}")) throw new ItemBuildException("color: is #RRGGBB");
        Color color = Color.fromRGB(Integer.parseInt(hex, 16));
        if (meta instanceof PotionMeta potion) {
            potion.setColor(color);
        } else if (meta instanceof LeatherArmorMeta leather) {
            leather.setColor(color);
        } else {
            throw new ItemBuildException("color: applies to potions and leather armor");
        }
    }

    /** Resolves a vanilla base-potion name. */
    private static PotionType potionType(String raw) {
        // Matching is case-insensitive and ignores the minecraft: namespace; it throws if no type
        // matches.
        String id = raw.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        for (PotionType type : PotionType.values()) {
            // Match the enum name, the older enum name for a modern id, or the namespaced key.
            if (type.name().equalsIgnoreCase(id)
                    || type.name().equalsIgnoreCase(LEGACY_NAMES.getOrDefault(id, ""))
                    || keyOf(type).equals(id)) return type;
        }
        throw new ItemBuildException("unknown potion type '" + raw + "'");
    }

    /** Reads {@code PotionType#getKey()} reflectively, since not every version has it. */
    private static String keyOf(PotionType type) {
        try {
            Object key = PotionType.class.getMethod("getKey").invoke(type);
            // A missing getKey method gives an empty key, so matching relies on the enum names.
            return key == null ? "" : ((NamespacedKey) key).getKey();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Returns a value within the inclusive range min to max. A non-number or out-of-range value
     * throws, with the range in the message.
     */
    private static int number(String raw, String what, int min, int max) {
        try {
            int value = Integer.parseInt(raw);
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new ItemBuildException(what + " must be " + min + "-" + max);
    }
}
