package codes.castled.allium.compat;

import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/// Small material lookup helpers.
public final class MaterialCompat {

    private MaterialCompat() {
    }

    /// Resolves a case-insensitive material name, returning `null` for blank or invalid input.
    public static @Nullable Material getMaterial(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // The exact upper-cased name is tried first, so "stone" resolves to STONE before the
        // looser matchMaterial lookup.
        Material direct = Material.getMaterial(name.trim().toUpperCase(Locale.ROOT));
        if (direct != null) {
            return direct;
        }
        return Material.matchMaterial(name.trim());
    }

    /// Returns whether the material represents one of Bukkit's empty blocks.
    public static boolean isAir(@Nullable Material material) {
        // Null counts as air, so callers can pass an empty slot's material directly.
        return material == null
                || material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }
}
