/*
 * Parses and matches inventory-clear arguments: a positive item count, a material filter compared
 * after normalizing case, an optional "minecraft:" prefix and hyphens, and a wildcard token. Each
 * method is an independent static helper with no shared state.
 */
package codes.castled.allium.essentials;

import java.util.Locale;

public final class InventoryClearFilter {

    public static final int UNLIMITED = Integer.MAX_VALUE;

    private InventoryClearFilter() {
    }

    public static Integer parseMaxCount(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(raw.trim());
            // Zero, negative numbers and values outside int range all give null, so any non-null
            // result is at least 1.
            return parsed >= 1 ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String normalizeMaterialToken(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.startsWith("minecraft:")) {
            trimmed = trimmed.substring("minecraft:".length());
        }
        // Example: " Minecraft:Oak-Log " becomes "oak_log".
        return trimmed.replace('-', '_');
    }

    public static boolean matchesMaterialKey(String candidateKey, String filterToken) {
        if (filterToken == null || filterToken.isBlank()) {
            // A null or blank filter matches every key, including a blank one.
            return true;
        }
        if (candidateKey == null || candidateKey.isBlank()) {
            return false;
        }
        return normalizeMaterialToken(candidateKey).equals(normalizeMaterialToken(filterToken));
    }

    public static boolean isAllToken(String raw) {
        return raw != null && ("*".equals(raw.trim()) || "all".equalsIgnoreCase(raw.trim()));
    }
}
