package codes.castled.allium.api;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/// Powertool registry, reached through [AddonConnection#powerTools()]. Addons register their
/// own actions and tools here.
public interface AddonPowerTools {
    /// What an addon handler is told about a trigger. `toolId` is the tool key that matched.
    /// `block`, `entity`, and `cause` accompany the triggers that have one (else `null`).
    record Context(Player player, String toolId, ItemStack item,
                   String hand, String trigger, @Nullable Block block,
                   @Nullable Entity entity, @Nullable Event cause) {
        /// The triggering block, if the trigger named one (else `null`).
        @Nullable public Block block() { return block; }

        /// The triggering entity, if any (else `null`).
        @Nullable public Entity entity() { return entity; }

        /// The event that drove the action, if any (else `null`).
        @Nullable public Event cause() { return cause; }
    }

    /// The handler an addon registers: the trigger context, an optional argument, and the
    /// action's parameters. Returns whether the action was applied.
    @FunctionalInterface interface Action {
        /**
         * Returning false reports that the action did not apply; params carries the tool's
         * configured values for this action.
         */
        boolean run(Context context, @Nullable String argument, Map<String, Object> params);
    }

    /// Whether the powertool API is live.
    boolean available();

    /// Register a custom powertool `action` under `id`.
    void registerAction(String id, Action action);

    /// Register a powertool from its configuration section.
    void registerTool(ConfigurationSection toolSection);

    /// Whether `player` may change `block` for `action`, given the optional initiating `cause`.
    boolean mayModify(Player player, Block block, String action, @Nullable Event cause);
}
