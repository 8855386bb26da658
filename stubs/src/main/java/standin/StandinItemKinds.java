// Stand-in server part (not Paper API): what the server knows of each item kind by its Material name: stack size, durability, tool and armour classes.
package standin;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;

public final class StandinItemKinds {
    private StandinItemKinds() {
    }

    private static final Set<String> SINGLE = Set.of(
            "POTION", "SPLASH_POTION", "LINGERING_POTION", "WRITABLE_BOOK", "ENCHANTED_BOOK", "SADDLE",
            "TOTEM_OF_UNDYING", "CAKE", "MUSHROOM_STEW", "RABBIT_STEW", "BEETROOT_SOUP", "SUSPICIOUS_STEW",
            "WATER_BUCKET", "LAVA_BUCKET", "MILK_BUCKET", "POWDER_SNOW_BUCKET", "AXOLOTL_BUCKET", "COD_BUCKET",
            "SALMON_BUCKET", "PUFFERFISH_BUCKET", "TROPICAL_FISH_BUCKET", "TADPOLE_BUCKET", "MINECART",
            "CHEST_MINECART", "FURNACE_MINECART", "TNT_MINECART", "HOPPER_MINECART", "COMMAND_BLOCK_MINECART",
            "KNOWLEDGE_BOOK", "DEBUG_STICK", "BUNDLE", "GOAT_HORN");
    private static final Set<String> SIXTEEN = Set.of(
            "ENDER_PEARL", "SNOWBALL", "EGG", "BUCKET", "HONEY_BOTTLE", "ARMOR_STAND", "WRITTEN_BOOK",
            "SIGN", "WIND_CHARGE");

    public static String name(Material material) {
        return material == null ? "AIR" : material.name();
    }

    public static Material air() {
        return Material.valueOf("AIR");
    }

    public static boolean isAir(Material material) {
        String n = name(material);
        return n.equals("AIR") || n.equals("CAVE_AIR") || n.equals("VOID_AIR");
    }

    public static int maxStackSize(Material material) {
        String n = name(material);
        if (isAir(material)) {
            return 64;
        }
        if (maxDurability(material) > 0 || SINGLE.contains(n) || n.endsWith("_BOAT") || n.endsWith("_RAFT")
                || n.endsWith("_BED") || n.endsWith("SHULKER_BOX") || n.startsWith("MUSIC_DISC_")
                || n.endsWith("_HORSE_ARMOR") || n.endsWith("_CHEST_BOAT")) {
            return 1;
        }
        if (SIXTEEN.contains(n) || n.endsWith("_SIGN") || n.endsWith("_BANNER")) {
            return 16;
        }
        return 64;
    }

    public static int maxDurability(Material material) {
        String n = name(material);
        if (isTool(n) || n.endsWith("_SWORD")) {
            if (n.startsWith("WOODEN_")) return 59;
            if (n.startsWith("STONE_")) return 131;
            if (n.startsWith("IRON_")) return 250;
            if (n.startsWith("GOLDEN_")) return 32;
            if (n.startsWith("DIAMOND_")) return 1561;
            if (n.startsWith("NETHERITE_")) return 2031;
        }
        int armour = armourBase(n);
        if (armour > 0) {
            if (n.endsWith("_HELMET")) return armour * 11;
            if (n.endsWith("_CHESTPLATE")) return armour * 16;
            if (n.endsWith("_LEGGINGS")) return armour * 15;
            if (n.endsWith("_BOOTS")) return armour * 13;
        }
        return switch (n) {
            case "TURTLE_HELMET" -> 275;
            case "BOW" -> 384;
            case "CROSSBOW" -> 465;
            case "TRIDENT" -> 250;
            case "FISHING_ROD", "FLINT_AND_STEEL", "BRUSH" -> 64;
            case "SHEARS" -> 238;
            case "SHIELD" -> 336;
            case "ELYTRA" -> 432;
            case "MACE" -> 500;
            case "CARROT_ON_A_STICK" -> 25;
            case "WARPED_FUNGUS_ON_A_STICK" -> 100;
            default -> 0;
        };
    }

    private static int armourBase(String n) {
        if (n.startsWith("LEATHER_")) return 5;
        if (n.startsWith("CHAINMAIL_") || n.startsWith("IRON_")) return 15;
        if (n.startsWith("GOLDEN_")) return 7;
        if (n.startsWith("DIAMOND_")) return 33;
        if (n.startsWith("NETHERITE_")) return 37;
        return 0;
    }

    static boolean isTool(String n) {
        return n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE");
    }

    /** The armour slot an item is worn in, or null. */
    public static String armourSlot(Material material) {
        String n = name(material);
        if (n.endsWith("_HELMET") || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.equals("CARVED_PUMPKIN")) return "HEAD";
        if (n.endsWith("_CHESTPLATE") || n.equals("ELYTRA")) return "CHEST";
        if (n.endsWith("_LEGGINGS")) return "LEGS";
        if (n.endsWith("_BOOTS")) return "FEET";
        return null;
    }

    /** The enchantment target classes an item belongs to. */
    static boolean inTarget(Material material, String target) {
        String n = name(material).toUpperCase(Locale.ROOT);
        String slot = armourSlot(material);
        boolean armour = slot != null && !n.endsWith("_HEAD") && !n.endsWith("_SKULL") && !n.equals("CARVED_PUMPKIN");
        return switch (target) {
            case "armor" -> armour && !n.equals("ELYTRA");
            case "head" -> armour && slot.equals("HEAD");
            case "chest" -> armour && slot.equals("CHEST") && !n.equals("ELYTRA");
            case "legs" -> armour && slot.equals("LEGS");
            case "feet" -> armour && slot.equals("FEET");
            case "wearable" -> slot != null;
            case "sword" -> n.endsWith("_SWORD");
            case "melee" -> n.endsWith("_SWORD") || n.endsWith("_AXE");
            case "mining" -> isTool(n) && !n.endsWith("_SWORD");
            case "efficiency" -> isTool(n) || n.equals("SHEARS");
            case "bow" -> n.equals("BOW");
            case "crossbow" -> n.equals("CROSSBOW");
            case "trident" -> n.equals("TRIDENT");
            case "fishing" -> n.equals("FISHING_ROD");
            case "mace" -> n.equals("MACE");
            case "durability" -> maxDurability(material) > 0;
            case "vanishable" -> maxDurability(material) > 0 || slot != null || n.equals("COMPASS");
            default -> false;
        };
    }
}
