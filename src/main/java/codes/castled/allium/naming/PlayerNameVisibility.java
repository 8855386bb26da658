package codes.castled.allium.naming;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Shared player-visibility checks for code that reveals player names, so
 * vanished players stay hidden from senders who may not see them.
 */
public final class PlayerNameVisibility {

    /**
     * A null hook passed to setVanishHooks is replaced by this default, so readers never need a
     * null check.
     */
    private static volatile Predicate<Player> vanishPredicate = player -> false;
    private static volatile BiConsumer<Player, Player> visibilitySync = (viewer, target) -> {};

    private PlayerNameVisibility() {}

    /**
     * Installs the platform's vanish state and viewer sync; a null hook
     * resets to the no-op default.
     *
     * @param vanishCheck         whether a player is vanished
     * @param syncViewerTarget    per-viewer sync as {@code (viewer, target)},
     *                            called before a visibility read
     */
    public static void setVanishHooks(Predicate<Player> vanishCheck, BiConsumer<Player, Player> syncViewerTarget) {
        // The fields are volatile, so a hook installed on one thread is seen by checks on any
        // other thread.
        vanishPredicate = vanishCheck == null ? player -> false : vanishCheck;
        visibilitySync = syncViewerTarget == null ? (viewer, target) -> {} : syncViewerTarget;
    }

    /** Whether the target is currently vanished, platform-wide. */
    public static boolean isVanished(Player target) {
        if (target == null) return false;
        if (vanishPredicate.test(target)) return true;
        // Fall back to the "vanished" metadata set by vanish plugins.
        List<MetadataValue> values = target.getMetadata("vanished");
        if (values != null) {
            for (MetadataValue value : values) {
                // Any single true value among the plugins' metadata entries is enough to count the
                // target as vanished.
                if (value != null && value.asBoolean()) return true;
            }
        }
        return false;
    }

    /**
     * Whether a sender can see a player's name. Non-player senders always
     * can, and a player can always see themself. Otherwise the viewer sync
     * runs first, then the viewer must be able to see the target and either
     * hold {@code allium.vanish.see} or the target must not be vanished.
     */
    public static boolean canSee(CommandSender sender, Player target) {
        // Console and other non-player senders skip every check and always see the name.
        if (!(sender instanceof Player viewer)) return true;
        if (viewer == target) return true;
        // The sync runs before viewer.canSee so the platform can update the viewer's view of the
        // target before it is read.
        visibilitySync.accept(viewer, target);
        // The viewer's own visibility goes first and overrides the vanish
        // exemption.
        if (!viewer.canSee(target)) return false;
        // The permission only lifts the vanish rule; a target the viewer cannot see stays hidden
        // even with it.
        if (sender.hasPermission("allium.vanish.see")) return true;
        return !isVanished(target);
    }

    /**
     * Like {@link #canSee}, but without the viewer sync or the viewer's own
     * visibility check; a null target is never visible.
     */
    public static boolean canSeeTarget(CommandSender sender, Player target) {
        // A null target fails here, whereas canSee with a null target and a non-player sender
        // returns true.
        if (target == null) return false;
        if (!(sender instanceof Player viewer)) return true;
        if (viewer == target) return true;
        if (sender.hasPermission("allium.vanish.see")) return true;
        return !isVanished(target);
    }
}
