/*
 * Provides static helpers for creative-mode item handling, with no shared state. The two checks,
 * enchanted and hasEffects, report whether an item is enchanted or carries status effects.
 * sanitize and tag each work on a clone: sanitize strips persistent data, attribute modifiers,
 * unbreakability and over-level enchantments, while tag appends templated lore and stores the
 * player's UUID under a key that tagged later detects. Settings.read turns a config section into
 * toggles and four armor pieces, falling back to defaults. armorItem builds marked, unbreakable
 * armor from a piece, and creativeArmor recognises it by that byte marker.
 */
package codes.castled.allium.creative;

import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.message.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit-side item policy helpers: what menu mode will take, how a taken item is
 * marked, and how stray live items are cleaned. Static and stateless.
 */
final class CreativeItems {

    private CreativeItems() {
    }

    // ---- policy checks

    /** Whether the item is enchanted (covers books too). */
    static boolean enchanted(@Nullable ItemStack item) {
        // A null item or an item without meta counts as not enchanted; books keep their
        // enchantments as stored enchants rather than applied ones, hence the second check.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta != null && (meta.hasEnchants()
                || (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()));
    }

    /** Whether the item carries (or is based on) status effects. */
    static boolean hasEffects(@Nullable ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // Only stew and potion metas can report effects; any other meta, or a null item, yields
        // false.
        if (meta instanceof SuspiciousStewMeta stew) {
            return stew.hasCustomEffects();
        }
        if (meta instanceof PotionMeta potion) {
            // A plain brewed potion with no custom effects still counts when its base type carries
            // effects.
            return potion.hasCustomEffects() || baseHasEffects(potion);
        }
        return false;
    }

    // The vanilla potion's effect lives on its base type; reached reflectively so
    // the plugin stays binary-compatible with servers that lack that accessor.
    private static boolean baseHasEffects(PotionMeta potion) {
        try {
            // The accessor is looked up by name at runtime; a null base type means no base
            // effects.
            Object type = PotionMeta.class.getMethod("getBasePotionType").invoke(potion);
            if (type == null) return false;
            Object list = type.getClass().getMethod("getPotionEffects").invoke(type);
            // The pattern match also guards against a non-List return value.
            return list instanceof java.util.List<?> effects && !effects.isEmpty();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Servers without a base potion type: fall back to the legacy base
            // potion data, whose effect type counts as an effect.
            try {
                // Either reflective result may be null, so a NullPointerException is caught below
                // and treated as no effect.
                Object data = PotionMeta.class.getMethod("getBasePotionData").invoke(potion);
                Object type = data.getClass().getMethod("getType").invoke(data);
                // The legacy base counts as an effect whenever its type names any effect type.
                return type.getClass().getMethod("getEffectType").invoke(type) != null;
            } catch (ReflectiveOperationException | LinkageError | NullPointerException ignored2) {
                return false;
            }
        }
    }

    // ---- sanitization

    /** A copy with exploit data stripped, keeping only the given PDC keys. */
    static ItemStack sanitize(ItemStack item, Set<NamespacedKey> keepKeys) {
        // The caller's stack is never modified; an item with no meta comes back as an unchanged
        // clone.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return copy;
        }
        // The keys are copied into a new list first, so removals do not alter the collection being
        // iterated.
        for (NamespacedKey key : new ArrayList<>(meta.getPersistentDataContainer().getKeys())) {
            if (!keepKeys.contains(key)) {
                meta.getPersistentDataContainer().remove(key);
            }
        }
        if (meta.hasAttributeModifiers()) {
            // Passing null clears every attribute modifier at once.
            meta.setAttributeModifiers(null);
        }
        meta.setUnbreakable(false);
        // An enchantment above its maximum is removed outright, not lowered: Sharpness 10 with a
        // maximum of 5 is dropped, while Sharpness 5 stays.
        for (var entry : new HashMap<>(meta.getEnchants()).entrySet()) {
            if (entry.getValue() > entry.getKey().getMaxLevel()) {
                meta.removeEnchant(entry.getKey());
            }
        }
        if (meta instanceof EnchantmentStorageMeta book) {
            for (var entry : new HashMap<>(book.getStoredEnchants()).entrySet()) {
                if (entry.getValue() > entry.getKey().getMaxLevel()) {
                    book.removeStoredEnchant(entry.getKey());
                }
            }
        }
        // Edits on the meta only reach the item once it is set back here.
        copy.setItemMeta(meta);
        return copy;
    }

    // ---- tagging / untagging

    /** Whether the stack carries the taken marker. */
    static boolean tagged(@Nullable ItemStack item, NamespacedKey takenKey) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer()
                .has(takenKey, PersistentDataType.STRING);
    }

    /** Marks the stack as taken by {@code player} and appends custom lore lines. */
    static ItemStack tag(ItemStack item, Player player, List<String> loreLines, NamespacedKey takenKey) {
        // Returns a clone; an item with no meta gets neither lore nor marker.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return copy;
        }
        // Existing lore is kept and the configured lines are appended after it.
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String itemName = UtilitySupport.titleCase(item.getType().name());
        for (String line : loreLines) {
            // Placeholders are filled before colour codes are translated, so a player name
            // containing '&' codes is colourised too.
            lore.add(MessageManager.colorize(line
                    .replace("{item}", itemName)
                    .replace("{player}", player.getName())
                    .replace("{uuid}", player.getUniqueId().toString())));
        }
        meta.setLore(lore);
        // The marker's value is the player's UUID string; tagged only tests that a STRING value
        // exists under the key.
        meta.getPersistentDataContainer().set(takenKey, PersistentDataType.STRING,
                player.getUniqueId().toString());
        copy.setItemMeta(meta);
        return copy;
    }

    // ---- creative armor

    /**
     * Armor granted while in creative mode: material, name, lore and an optional
     * leather colour, taken from config.
     */
    record ArmorPiece(org.bukkit.Material material, String name, List<String> lore,
                      @Nullable Color color) {
    }

    /** The `creative-manager` config section; {@code armorEnabled} gates all of armor. */
    record Settings(boolean loreEnabled, List<String> loreLines,
                    boolean sanitize, boolean refuseEnchanted,
                    boolean refusePotions, boolean clearEffects,
                    boolean armorEnabled, List<ArmorPiece> armor) {

        /**
         * Slot order must match the order of defaultArmor, since read pairs the two by index.
         */
        static final List<String> SLOTS = List.of("helmet", "chestplate", "leggings", "boots");

        static Settings read(@Nullable ConfigurationSection section, Consumer<String> warn) {
            if (section == null) {
                // A missing section enables every toggle and uses the default lore and default
                // armor.
                return new Settings(true, DEFAULT_LORE, true, true, true, true, true, defaultArmor());
            }
            List<ArmorPiece> armor = new ArrayList<>();
            List<ArmorPiece> defaults = defaultArmor();
            for (int index = 0; index < SLOTS.size(); index++) {
                ConfigurationSection slot = section.getConfigurationSection("armor." + SLOTS.get(index));
                ArmorPiece fallback = defaults.get(index);
                if (slot == null) {
                    armor.add(fallback);
                    continue;
                }
                // An unset material falls back to the default's name; a name that matchMaterial
                // cannot resolve logs a warning and also uses the default material.
                Material material = Material.matchMaterial(slot.getString("material", fallback.material().name()));
                if (material == null) {
                    warn.accept("creative-manager.armor." + SLOTS.get(index)
                            + ": unknown material " + slot.getString("material"));
                    material = fallback.material();
                }
                // A color key that is present but blank or invalid yields no colour, rather than
                // the default pink.
                armor.add(new ArmorPiece(material,
                        slot.getString("name", fallback.name()),
                        slot.contains("lore") ? slot.getStringList("lore") : fallback.lore(),
                        slot.contains("color") ? color(slot.getString("color"), warn) : fallback.color()));
            }
            // Lore lines are used only when the key holds a list, and are copied immutably;
            // otherwise the default lore applies.
            return new Settings(
                    section.getBoolean("item-lore.enabled", true),
                    section.isList("item-lore.lines") ? List.copyOf(section.getStringList("item-lore.lines")) : DEFAULT_LORE,
                    section.getBoolean("menu-items.sanitize", true),
                    section.getBoolean("menu-items.refuse-enchanted", true),
                    section.getBoolean("menu-items.refuse-potions", true),
                    section.getBoolean("clear-effects-on-switch", true),
                    section.getBoolean("armor.enabled", true),
                    List.copyOf(armor));
        }

        static final List<String> DEFAULT_LORE =
                List.of("&5Creative {item}", "&7Taken by {player}");

        static final Color ALLIUM_PINK = Color.fromRGB(0xFF55FF);

        static List<ArmorPiece> defaultArmor() {
            List<String> lore = List.of("&7Worn while in creative mode");
            return List.of(
                    new ArmorPiece(Material.LEATHER_HELMET, "&6Creative Helmet", lore, ALLIUM_PINK),
                    new ArmorPiece(Material.LEATHER_CHESTPLATE, "&6Creative Chestplate", lore, ALLIUM_PINK),
                    new ArmorPiece(Material.LEATHER_LEGGINGS, "&6Creative Leggings", lore, ALLIUM_PINK),
                    new ArmorPiece(Material.LEATHER_BOOTS, "&6Creative Boots", lore, ALLIUM_PINK));
        }

        @Nullable
        private static Color color(@Nullable String spec, Consumer<String> warn) {
            // A null or blank spec means no colour.
            if (spec == null || spec.isBlank()) return null;
            // A leading '#' is optional, so "#FF55FF" and "FF55FF" parse the same.
            String hex = spec.trim().startsWith("#") ? spec.trim().substring(1) : spec.trim();
            try {
                // The mask keeps the low 24 bits, so "1FF55FF" becomes 0xFF55FF; short forms are
                // not expanded, so "FFF" becomes 0x000FFF.
                return Color.fromRGB(Integer.parseInt(hex, 16) & 0xFFFFFF);
            } catch (NumberFormatException badHex) {
                warn.accept("creative-manager.armor: invalid color " + spec);
                return null;
            }
        }
    }

    /** Builds the unbreakable, marked armor item for a slot piece. */
    static ItemStack armorItem(ArmorPiece piece, NamespacedKey marker) {
        // A material without meta yields a bare item with no marker, so creativeArmor will not
        // recognise it.
        ItemStack item = new ItemStack(piece.material());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // A blank name leaves the item's default display name.
        if (!piece.name().isBlank()) {
            meta.setDisplayName(MessageManager.colorize(piece.name()));
        }
        if (!piece.lore().isEmpty()) {
            meta.setLore(piece.lore().stream().map(MessageManager::colorize).toList());
        }
        // Colour only applies to leather armor meta; other materials ignore it.
        if (piece.color() != null && meta instanceof LeatherArmorMeta leather) {
            leather.setColor(piece.color());
        }
        // The marker is a BYTE value of 1; creativeArmor checks for its presence with the same
        // type.
        meta.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
        // Unbreakable is set here, although sanitize clears it on items it processes.
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /** Whether a worn item is one of the granted creative armor pieces. */
    static boolean creativeArmor(@Nullable ItemStack item, NamespacedKey marker) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // A value stored under the marker key with a type other than BYTE does not match.
        return meta != null && meta.getPersistentDataContainer().has(marker, PersistentDataType.BYTE);
    }
}
