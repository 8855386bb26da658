/*
 * Mutable per-connection state that ModGuard builds up: identity, flags, the brands, channels and
 * mods seen, findings, alert bookkeeping and the message-rate window. Its fields are plain and
 * unsynchronized.
 */
package codes.castled.allium.modguard;

import org.bukkit.entity.Player;

/** Mutable inspection state for one online connection; destroyed on quit. */
final class ModGuardSession {
    final java.util.UUID uuid;
    final String name;
    final java.util.UUID token = java.util.UUID.randomUUID();
    boolean started;
    boolean excluded;
    boolean accessScheduled;
    boolean alertScheduled;
    String brand = "unknown";
    /**
     * Insertion-ordered sets. When add returns false, ModGuard treats the value as already seen
     * and skips matching.
     */
    final java.util.Set<String> brands = new java.util.LinkedHashSet<>(), channels = new java.util.LinkedHashSet<>();
    final java.util.Map<String, Detection.Mod> mods = new java.util.LinkedHashMap<>();
    final java.util.Map<String, String> modSources = new java.util.LinkedHashMap<>();
    final java.util.Map<String, Detection.Finding> findings = new java.util.LinkedHashMap<>();
    final java.util.Set<String> notifiedRules = new java.util.HashSet<>();
    final java.util.List<String> queuedAlerts = new java.util.ArrayList<>();
    String probeStatus = "Join-only resource check not run", lunarStatus = "Not available";
    /**
     * Message-rate window: its start in milliseconds and the number of messages counted in it.
     */
    long windowStart; int windowCount;
    java.time.Instant joinedAt = java.time.Instant.now();

    ModGuardSession(Player player) { uuid = player.getUniqueId(); name = player.getName(); }
}
