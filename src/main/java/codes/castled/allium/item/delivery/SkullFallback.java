/*
 * Two config-named skull fallbacks, untextured and refuse, read from config text.
 */
package codes.castled.allium.item.delivery;

import java.util.Locale;
import java.util.Optional;

public enum SkullFallback {
    UNTEXTURED("untextured"),
    REFUSE("refuse");

    private final String configName;

    SkullFallback(final String configName) {
        this.configName = configName;
    }

    public String configName() {
        return this.configName;
    }

    public static Optional<SkullFallback> fromConfig(final String raw) {
        if (raw == null) return Optional.empty();
        // Trimmed, lower-cased with the root locale and compared by exact name; null or unknown
        // text yields empty.
        final String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (final SkullFallback fallback : values()) {
            if (fallback.configName.equals(normalized)) return Optional.of(fallback);
        }
        return Optional.empty();
    }
}
