package codes.castled.allium.gui;

import codes.castled.allium.pack.AssetManifest;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * The chrome shown on non-usable GUI cells (filler, armour silhouettes), drawn as custom model data
 * on a shared pane. Falls back to fixed model data when the pack provides none.
 */
public final class GuiIcons {

    public enum Icon {FILLER, HELMET, CHESTPLATE, LEGGINGS, BOOTS, SHIELD, SWORD;
        String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Seven consecutive values, one per icon; an EnumMap keeps lookups keyed by ordinal and never
     * misses an icon.
     */
    private static final Map<Icon, Integer> FALLBACK = new EnumMap<>(Map.of(
            Icon.FILLER, 2577100, Icon.HELMET, 2577101, Icon.CHESTPLATE, 2577102,
            Icon.LEGGINGS, 2577103, Icon.BOOTS, 2577104, Icon.SHIELD, 2577105, Icon.SWORD, 2577106));

    /**
     * Volatile so a map published by init is seen whole by other threads; it is only ever swapped,
     * never mutated.
     */
    private static volatile Map<Icon, Integer> modelData = FALLBACK;
    private static volatile NamespacedKey marker;

    private GuiIcons() {}

    /** Reads each state's custom-model-data from the pack manifest; keeps the fallback unless all are present. */
    public static void init(final Plugin plugin, final @Nullable AssetManifest manifest) {
        // Set before the manifest check so icons are tagged even when the pack supplies no model
        // data.
        marker = new NamespacedKey(plugin, "gui_icon");
        if (manifest == null) {
            return;
        }
        manifest.tool("gui_slot").ifPresent(slot -> {
            final Map<Icon, Integer> data = new EnumMap<>(Icon.class);
            for (final Icon icon : Icon.values()) {
                slot.state(icon.key()).ifPresent(state -> data.put(icon, state.customModelData()));
            }
            // All-or-nothing: a pack missing any one state leaves every icon on the fallback, so
            // icons never mix the two sets.
            if (data.size() == Icon.values().length) {
                modelData = data;
            }
        });
    }

    /** A chrome cell tagged as a pure icon, with its name, lore and model data. */
    public static ItemStack icon(final Icon icon, final String fullName, final List<String> lore) {
        final ItemStack stack = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        try {
            final ItemMeta meta = stack.getItemMeta();
            if (meta == null) {
                return stack;
            }
            meta.setDisplayName(fullName);
            // An empty list clears lore instead of leaving a blank lore block.
            meta.setLore(lore.isEmpty() ? null : lore);
            meta.setCustomModelData(modelData.get(icon));
            // Before init there is no key, so the pane is built untagged and isIcon will report it
            // as a real item.
            if (marker != null) {
                meta.getPersistentDataContainer().set(marker, PersistentDataType.STRING, icon.key());
            }
            stack.setItemMeta(meta);
        } catch (final RuntimeException ignored) {
            // keep the bare pane
        }
        return stack;
    }

    /** Whether this stack is one of our marked pure-icon cells (never a real item). Fail-safe toward icon. */
    public static boolean isIcon(final @Nullable ItemStack stack) {
        // Any other material is never an icon, so ordinary items skip the metadata read.
        if (stack == null || stack.getType() != Material.LIGHT_GRAY_STAINED_GLASS_PANE) {
            return false;
        }
        try {
            final ItemMeta meta = stack.getItemMeta();
            return marker != null && meta != null
                    && meta.getPersistentDataContainer().has(marker, PersistentDataType.STRING);
        } catch (final RuntimeException noItemFactory) {
            return true;
        }
    }

    /** The armour/shield placeholder icon for an equipment slot, or {@code null}. */
    public static @Nullable Icon equipmentIcon(final int slot) {
        // Player-inventory slot numbers for armour and offhand; every other slot gets no
        // placeholder.
        return switch (slot) {
            case 39 -> Icon.HELMET;
            case 38 -> Icon.CHESTPLATE;
            case 37 -> Icon.LEGGINGS;
            case 36 -> Icon.BOOTS;
            case 40 -> Icon.SHIELD;
            default -> null;
        };
    }
}
