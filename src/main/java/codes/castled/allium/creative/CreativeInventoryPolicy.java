package codes.castled.allium.creative;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Pure decisions for the per-inventory split: which inventory "group" a gamemode
 * belongs to, and whether a mode change crosses groups (and so must swap the
 * inventory wholesale). SPECTATOR sits in neither group, so entering it never
 * triggers a swap — the player just keeps their current inventory.
 * Bukkit-free.
 */
public final class CreativeInventoryPolicy {

    /**
     * Declaration order matters: parse returns the first constant whose id matches, and the ids
     * are also the stored values, so renaming a constant orphans persisted data.
     */
    public enum Group {
        SURVIVAL,
        CREATIVE;

        /** Lowercase id, the value persisted in the data store. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Parses a stored lowercase id; empty for null/unknown. */
        public static Optional<Group> parse(@Nullable String id) {
            if (id == null) return Optional.empty();
            for (Group group : values()) {
                if (group.id().equals(id)) return Optional.of(group);
            }
            return Optional.empty();
        }
    }

    private CreativeInventoryPolicy() {
    }

    /** Group a gamemode maps to, or empty for SPECTATOR and unknown modes (which never swap). */
    public static Optional<Group> groupOf(String gamemode) {
        // Matching ignores case, so "creative" and "Creative" map the same; ADVENTURE shares the
        // survival inventory.
        return switch (gamemode.toUpperCase(Locale.ROOT)) {
            case "SURVIVAL", "ADVENTURE" -> Optional.of(Group.SURVIVAL);
            case "CREATIVE" -> Optional.of(Group.CREATIVE);
            default -> Optional.empty();
        };
    }

    /**
     * Whether a mode change must swap inventories, and to which group. Empty when
     * the change stays within a group, the new mode has no group, or no held group
     * is known. When {@code active} is null it falls back to the group of
     * {@code currentMode}.
     */
    public static Optional<Group> swapTo(@Nullable Group active, String currentMode, String newMode) {
        // An explicit active group wins over the current mode, so a player who entered SPECTATOR
        // from creative still swaps correctly on leaving it.
        Group holding = active != null ? active : groupOf(currentMode).orElse(null);
        Optional<Group> target = groupOf(newMode);
        // With neither a held group nor a mappable current mode, no swap is made rather than
        // guessing a source inventory.
        if (target.isEmpty() || holding == null) return Optional.empty();
        return target.get() == holding ? Optional.empty() : target;
    }
}
