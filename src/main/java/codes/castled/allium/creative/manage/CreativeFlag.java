/*
 * Defines the fixed set of creative permission flags, each with a short key, a menu icon and a
 * readable description. The key drives both permission checks, through node(), and parsing of
 * typed input, through byKey(). keys() lists every key for display or completion, and
 * coveredByBypass() tells which flags bypass already implies.
 */
package codes.castled.allium.creative.manage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * The flags which can back the creative gamemode.
 *
 * <p>Each one is {@code allium.gamemode.creative.<key>}. Every flag except {@code bypass} itself and
 * {@code inventory} is covered by bypass.
 */
public enum CreativeFlag {
    /**
     * Declaration order is the order values() and keys() return. Keys must stay lowercase, because
     * byKey() lowercases its input before comparing, so a key such as "Place" could never be
     * matched.
     */
    PLACE("place", Material.GRASS_BLOCK, "Place blocks"),
    BREAK("break", Material.IRON_PICKAXE, "Break blocks"),
    INTERACT("interact", Material.LEVER, "Doors, beds, item frames, mobs, food and projectiles"),
    USE("use", Material.COMPASS, "Take items from the creative menu"),
    DROP("drop", Material.DROPPER, "Drop items"),
    PICKUP("pickup", Material.HOPPER, "Pick up items"),
    CONTAINER("container", Material.CHEST, "Open chests, furnaces, crafting tables and villagers"),
    SPAWN("spawn", Material.ZOMBIE_SPAWN_EGG, "Use spawn eggs"),
    PICKBLOCK("pickblock", Material.SPYGLASS, "Pick block (Paper 1.21.4 and later)"),
    BLACKLIST("blacklist", Material.BARRIER, "Ignore creative-manager.blacklist and protect-tnt"),
    FILLED_CONTAINERS("filled-containers", Material.SHULKER_BOX, "Place containers that already hold items"),
    LOOT("loot", Material.GOLD_INGOT, "Normal drops from blocks placed in creative"),
    UNTAGGED("untagged", Material.NAME_TAG, "Creative-menu items without the creative lore"),
    ANY_ITEM("any-item", Material.ENCHANTED_BOOK, "Take enchanted or unsanitized items from the menu"),
    KEEP_EFFECTS("keep-effects", Material.BREWING_STAND, "Keep potion effects when switching gamemode"),
    OWN_ARMOR("own-armor", Material.IRON_CHESTPLATE, "Keep their own armour in creative"),
    OWN_GLOW("own-glow", Material.GLOWSTONE_DUST, "Keep their own glow in restricted creative"),
    INVENTORY("inventory", Material.ENDER_CHEST, "One shared inventory across gamemodes"),
    BYPASS("bypass", Material.NETHER_STAR, "Unrestricted creative: every flag above except inventory");

    private final String key;
    private final Material icon;
    private final String description;

    CreativeFlag(String key, Material icon, String description) {
        this.key = key;
        this.icon = icon;
        this.description = description;
    }

    public String key() {
        return key;
    }

    /** {@code allium.gamemode.creative.<key>} */
    public String node() {
        return "allium.gamemode.creative." + key;
    }

    public Material icon() {
        return icon;
    }

    public String description() {
        return description;
    }

    /**
     * Whether granting {@code bypass} also lifts this flag. False for bypass itself and for inventory.
     */
    public boolean coveredByBypass() {
        // A newly added flag counts as covered by bypass unless it is excluded here.
        return this != BYPASS && this != INVENTORY;
    }

    public static @Nullable CreativeFlag byKey(String key) {
        if (key == null) return null;
        // Trimming and root-locale lowercasing make " PICKUP " match pickup regardless of the
        // server's default locale. Null, blank or unknown input yields null, so callers must
        // handle a missing flag.
        String wanted = key.trim().toLowerCase(Locale.ROOT);
        for (CreativeFlag flag : values()) if (flag.key.equals(wanted)) return flag;
        return null;
    }

    public static List<String> keys() {
        // Builds a fresh unmodifiable list on each call, in declaration order, e.g. starting
        // place, break, interact.
        return Arrays.stream(values()).map(CreativeFlag::key).toList();
    }
}
