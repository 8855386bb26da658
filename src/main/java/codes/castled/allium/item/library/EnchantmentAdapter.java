package codes.castled.allium.item.library;

import codes.castled.allium.command.essentials.UtilitySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Enchantment naming: tokens accept both bare keys ({@code sharpness}) and
 * namespaced keys ({@code minecraft:sharpness}) and match case-insensitively,
 * via the server's enchantment {@code Registry}. One adapter so token parsing
 * and tab completion agree.
 */
public final class EnchantmentAdapter {

    /** Highest accepted enchantment level. */
    public static final int MAX_LEVEL = 255;

    private EnchantmentAdapter() {
    }

    public static Optional<Enchantment> find(final String key) {
        // A key that does not form a valid NamespacedKey gives null and falls through to the bare
        // search.
        final NamespacedKey namespaced = NamespacedKey.fromString(key.toLowerCase(Locale.ROOT));
        final Enchantment exact = namespaced == null
                ? null : Registry.ENCHANTMENT.get(namespaced);
        if (exact != null) {
            return Optional.of(exact);
        }
        // Bare keys only: a failed namespaced lookup must stay failed.
        if (key.contains(":")) {
            return Optional.empty();
        }
        Enchantment found = null;
        // Searching every namespace by bare name lets "sharpness" match a custom namespace too;
        // two matches make the result empty rather than picking one.
        for (final Enchantment enchant : Registry.ENCHANTMENT) {
            if (enchant.getKey().getKey().equalsIgnoreCase(key)) {
                if (found != null) {
                    return Optional.empty(); // ambiguous across namespaces
                }
                found = enchant;
            }
        }
        return Optional.ofNullable(found);
    }

    /**
     * Re-checks the enchantments a raw-data stack already carries through
     * {@link #apply}, and returns the notices to show.
     */
    public static List<String> validateRaw(final ItemStack stack, final boolean unsafe) {
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) return List.of();
        final Map<Enchantment, Integer> existing = meta instanceof EnchantmentStorageMeta book
                ? book.getStoredEnchants() : meta.getEnchants();
        if (existing.isEmpty()) return List.of();
        final ArrayList<String> notices = new ArrayList<>();
        for (final Map.Entry<Enchantment, Integer> entry : existing.entrySet()) {
            final String notice = apply(stack, meta, entry.getKey(), Integer.toString(entry.getValue()), unsafe);
            if (notice != null) notices.add(notice);
        }
        // Clamped levels are written back to the stack before the notices are returned.
        stack.setItemMeta(meta);
        return List.copyOf(notices);
    }

    /**
     * Adds one parsed enchantment without the safety checks. Returns the
     * notice to show, or null.
     */
    public static String apply(
            final ItemStack stack,
            final ItemMeta meta,
            final Enchantment enchantment,
            final String rawLevel
    ) {
        return apply(stack, meta, enchantment, rawLevel, true);
    }

    /**
     * Unlike EnchantCompletions, this matches the prefix in lower case, checks only the bare or
     * full key, and ignores enchantments already on the item.
     */
    public static List<String> complete(final ItemStack item, final String prefix) {
        final TreeSet<String> out = new TreeSet<>();
        for (final Enchantment e : Registry.ENCHANTMENT) {
            if (item != null && item.getType() != Material.ENCHANTED_BOOK && !e.canEnchantItem(item)) {
                continue;
            }
            final String key = e.getKey().getNamespace().equals("minecraft")
                    ? e.getKey().getKey() : e.getKey().toString();
            if (key.startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(key);
        }
        return out.stream().limit(128).toList();
    }

    /**
     * Adds one parsed enchantment. Unless {@code allowUnsafe} is set, an
     * enchantment that does not fit the item or conflicts with one already
     * present is refused, and a level above the enchantment's maximum is
     * clamped with a notice. Returns the notice to show, or null.
     */
    public static String apply(
            final ItemStack stack,
            final ItemMeta meta,
            final Enchantment enchantment,
            final String rawLevel,
            final boolean allowUnsafe
    ) {
        int level;
        try {
            level = Integer.parseInt(rawLevel);
        } catch (final NumberFormatException e) {
            throw new ItemBuildException("enchantment level '" + rawLevel + "' is not a number");
        }
        // The range check also applies to unsafe adds, so 0 or 256 is always rejected.
        if (level < 1 || level > 255) {
            throw new ItemBuildException("enchantment level must be 1-255");
        }
        final String id = UtilitySupport.enchantName(enchantment.getKey());
        final String item = UtilitySupport.formatMaterialName(stack.getType());
        String notice = null;
        // These failures are thrown as "@enchant|..." strings for EnchantFeedback; keep the
        // six-field shape.
        if (!allowUnsafe) {
            // Books store enchantments instead of applying them, so the fit check is skipped for
            // them.
            if (!(meta instanceof EnchantmentStorageMeta)
                    && !enchantment.canEnchantItem(stack)) {
                throw new ItemBuildException("@enchant|unsafe-enchant|" + id + "|" + item + "||");
            }
            final Map<Enchantment, Integer> existing = meta instanceof EnchantmentStorageMeta book
                    ? book.getStoredEnchants() : meta.getEnchants();
            for (final Enchantment other : existing.keySet()) {
                // Equality is excluded so an enchantment re-checked against itself, as in
                // validateRaw, is not treated as a conflict.
                if (!other.equals(enchantment) && (other.conflictsWith(enchantment) || enchantment.conflictsWith(other))) {
                    throw new ItemBuildException("@enchant|conflicting-enchants|" + id + "|" + item + "|"
                            + UtilitySupport.enchantName(other.getKey()) + "|");
                }
            }
            // For example, sharpness:9 on a sword becomes sharpness 5, with a notice whose last
            // field is 5.
            if (level > enchantment.getMaxLevel()) {
                level = enchantment.getMaxLevel();
                notice = "@enchant|unsafe-level|" + id + "|" + item + "||" + level;
            }
        }
        // Books keep enchantments as stored enchants; other items take them as active enchants.
        if (meta instanceof EnchantmentStorageMeta book) {
            book.addStoredEnchant(enchantment, level, allowUnsafe);
        } else {
            meta.addEnchant(enchantment, level, allowUnsafe);
        }
        return notice;
    }
}
