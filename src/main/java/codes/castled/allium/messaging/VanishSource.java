package codes.castled.allium.messaging;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Tells messaging who is vanished. ModerationService is the source while the moderation module
 * runs; otherwise {@link #METADATA} reads what vanish plugins publish.
 */
public interface VanishSource {

    /** Whether the player is vanished. */
    boolean isVanished(Player player);

    /** Whether {@code target} is hidden from {@code viewer}; nobody is hidden from themselves. */
    boolean hiddenFrom(Player viewer, Player target);

    /**
     * The {@code vanished} metadata that vanish plugins set, plus Bukkit's own visibility. It reads
     * the player alone and never calls back into ModerationService, which uses it as its fallback.
     */
    VanishSource METADATA = new VanishSource() {
        @Override
        public boolean isVanished(Player player) {
            // A null player reads as not vanished, so hiddenFrom can pass targets through without
            // its own check.
            if (player == null) {
                return false;
            }
            // Any single true value among the plugins' entries counts.
            for (MetadataValue value : player.getMetadata("vanished")) {
                // Null entries are skipped; one plugin reporting false does not cancel another
                // plugin reporting true.
                if (value != null && value.asBoolean()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hiddenFrom(Player viewer, Player target) {
            if (viewer == null || target == null || viewer.equals(target)) {
                return false;
            }
            // Either Bukkit's own hiding or the vanish metadata is enough to hide the target.
            return !viewer.canSee(target) || isVanished(target);
        }
    };
}
