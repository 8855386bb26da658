package codes.castled.allium.api;

import codes.castled.allium.scheduler.TaskScheduler;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/// An addon's live connection to Allium. The connection is the addon's handle for
/// everything else Allium offers it.
public interface AddonConnection {
    /// The registration owner: the addon's own plugin.
    Plugin plugin();

    /// The item registry and recipe capability granted to this addon.
    AddonItems items();

    /// The command capability granted to this addon.
    AddonCommands commands();

    /// The task-scheduler facade for addon code.
    TaskScheduler scheduler();

    /// The powertool registry. Unsupported unless the implementation provides it.
    default AddonPowerTools powerTools() {
        // Callers should expect this exception when the implementation does not override
        // powerTools, rather than a null or an inert registry.
        throw new UnsupportedOperationException("Allium's powertool API is unavailable");
    }

    /// The messaging capability granted to this addon.
    AddonText text();

    /// Whether `target` is hidden from `viewer`: either `viewer` cannot see them, or they
    /// carry a true `vanished` metadata value. A player is never hidden from themselves.
    default boolean hiddenFrom(@Nullable Player viewer, @Nullable Player target) {
        // A missing viewer or target, or a player looking at themselves, is never hidden, so a
        // null argument reads as visible instead of throwing.
        if (viewer == null || target == null || viewer.equals(target)) return false;
        // Bukkit's own visibility check wins before metadata is consulted.
        if (!viewer.canSee(target)) return true;
        // Any single true value among all plugins' vanished metadata hides the target; false or
        // non-boolean values leave it visible.
        for (MetadataValue meta : target.getMetadata("vanished")) {
            if (meta.asBoolean()) return true;
        }
        return false;
    }

    /// Allium's build-control predicate: may `player` perform `action` on `block`? `cause` is the
    /// event that prompted the check, if any. Denies by default.
    default boolean mayModify(Player player, Block block, String action, @Nullable Event cause) {
        // Denying by default means an implementation without build control blocks every action
        // instead of permitting it.
        return false;
    }

    /// May `player` open and change Allium-managed containers? Denies by default.
    default boolean canEditInventory(Player player) { return false; }

    /// The economy capability; unavailable by default.
    default AddonEconomy economy() {
        // A shared sentinel is returned rather than throwing, so callers test the economy for
        // availability instead of catching.
        return AddonEconomy.UNAVAILABLE;
    }
}
